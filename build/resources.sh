#!/usr/bin/env bash
# Makes R and the resource APK with Debian's aapt (v1) from src/main/res and each unpacked AAR's
# res, and puts each AAR's classes on the class path (the app's or, for test AARs, the tests').
# Called by the pom in generate-sources, after the AARs are copied into target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$gen" && mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=() packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d "$target/classes"; fi
    if [ -d "$aar/res" ]; then
        # aapt v1 rejects <id name="..."/> in values files.
        find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$aar/res")
    fi
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    # androidx.cardview's R is committed with fixed ids (values/public.xml pins them).
    if [ "$package" != androidx.cardview ]; then packages+=("$package"); fi
done
# AARs that only the tests use (androidx.test) hold classes alone.
for file in "$target"/test-aars/*.aar; do
    if [ ! -f "$target/aars/$(basename "$file")" ]; then
        unzip -qo "$file" classes.jar -d "$target/test-aars/tmp" && unzip -qo "$target/test-aars/tmp/classes.jar" -d "$target/test-classes"
    fi
done

aapt package -f -m --auto-add-overlay -J "$gen" -S src/main/res "${res_args[@]}" \
    -A src/main/assets -M src/main/AndroidManifest.xml -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalviro.customerportalapp
PROPS
