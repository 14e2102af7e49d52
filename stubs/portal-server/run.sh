#!/usr/bin/env bash
# Replacement for the utility's customer-portal server, written from the app's calls.
#
#   run.sh               build if needed, make the TLS stores if missing, serve in the foreground
#                        (Ctrl-C or SIGTERM stops it)
#   run.sh --background  the same in the background: writes target/server.pid and target/server.log,
#                        returns once the server listens (exit 1 if it failed to start)
#   run.sh --stop        stops the background server
#   run.sh --prepare     only builds and makes the TLS stores
#
# Port: PORTAL_PORT (default 443, so run as root). The app's JVM trusts the server with
#   -Djavax.net.ssl.trustStore=<this dir>/target/truststore.p12 -Djavax.net.ssl.trustStorePassword=portal-trust
# and finds it with -Djdk.net.hosts.file=<stubs>/hosts.
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
TARGET="$DIR/target"
PORT="${PORTAL_PORT:-443}"
KEYSTORE="$TARGET/server.p12"
KEYSTORE_PASS="portal-server"
TRUSTSTORE="$TARGET/truststore.p12"
TRUSTSTORE_PASS="portal-trust"
PIDFILE="$TARGET/server.pid"
LOG="$TARGET/server.log"
JAVA_CMD=(java -Dportal.seed="$DIR/seed.json" -Dportal.keystore="$KEYSTORE"
          -Dportal.keystorePassword="$KEYSTORE_PASS" -Dportal.port="$PORT" -jar "$TARGET/portal-server.jar")

prepare() {
    if [ ! -f "$TARGET/portal-server.jar" ] \
        || [ -n "$(find "$DIR/src" "$DIR/pom.xml" -newer "$TARGET/portal-server.jar" -print -quit)" ]; then
        # (Maven 3.8 prints colour resets even in batch mode; they are dropped.)
        mvn -q -B -f "$DIR/pom.xml" package -DskipTests 2>&1 | sed 's/\x1b\[0m//g' >&2
    fi
    if [ ! -f "$KEYSTORE" ] || [ ! -f "$TRUSTSTORE" ]; then
        rm -f "$KEYSTORE" "$TRUSTSTORE" "$TARGET/server.crt"
        keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 \
            -dname "CN=customerportal.example" \
            -ext "SAN=dns:customerportal.example,dns:rivernet.customerportal.example" \
            -storetype PKCS12 -keystore "$KEYSTORE" -storepass "$KEYSTORE_PASS" -keypass "$KEYSTORE_PASS" >/dev/null 2>&1
        keytool -exportcert -rfc -alias portal -keystore "$KEYSTORE" -storepass "$KEYSTORE_PASS" \
            -file "$TARGET/server.crt" >/dev/null 2>&1
        keytool -importcert -noprompt -alias portal -file "$TARGET/server.crt" \
            -storetype PKCS12 -keystore "$TRUSTSTORE" -storepass "$TRUSTSTORE_PASS" >/dev/null 2>&1
    fi
}

running() {
    [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null
}

wait_ready() {
    for _ in $(seq 1 300); do
        if grep -q "portal-server ready" "$LOG" 2>/dev/null; then
            echo "portal-server ready on port $PORT (pid $(cat "$PIDFILE"), log $LOG)"
            return 0
        fi
        if ! running; then
            echo "portal-server failed to start:" >&2
            cat "$LOG" >&2
            rm -f "$PIDFILE"
            return 1
        fi
        sleep 0.2
    done
    echo "portal-server was not ready after 60 s (log $LOG)" >&2
    return 1
}

stop() {
    if ! running; then
        rm -f "$PIDFILE"
        echo "portal-server is not running"
        return 0
    fi
    local pid
    pid="$(cat "$PIDFILE")"
    kill -TERM "$pid"
    for _ in $(seq 1 50); do
        if ! kill -0 "$pid" 2>/dev/null; then
            rm -f "$PIDFILE"
            echo "portal-server stopped"
            return 0
        fi
        sleep 0.2
    done
    kill -KILL "$pid" 2>/dev/null || true
    rm -f "$PIDFILE"
    echo "portal-server killed after 10 s"
}

case "${1:-}" in
    --background)
        if running; then
            wait_ready
            exit $?
        fi
        prepare
        nohup "${JAVA_CMD[@]}" >"$LOG" 2>&1 </dev/null &
        echo $! >"$PIDFILE"
        wait_ready
        ;;
    --stop)
        stop
        ;;
    --prepare)
        prepare
        ;;
    "")
        prepare
        exec "${JAVA_CMD[@]}"
        ;;
    *)
        echo "usage: $0 [--background|--stop|--prepare]" >&2
        exit 2
        ;;
esac
