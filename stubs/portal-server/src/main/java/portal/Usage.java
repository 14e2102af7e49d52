// Replacement for the utility's customer-portal server, written from the app's calls.
package portal;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Meter readings per account and service type: one reading a day up to yesterday, made at start
 * from the seed's daily average with a seasonal swing and day-to-day noise; hourly readings (a
 * fixed daily load curve that sums to the day) for the last few days. The chart routes sum or pick
 * these per interval. Every point is {"date": ..., "value": ...}: date is "yyyy-MM-dd HH:mm" for
 * interval points, "yyyy-MM-dd" for daily points and "yyyy-MM" for monthly points.
 */
final class Usage {

    /** Share of a day's use in each hour: low at night, a morning bump, an evening peak. */
    private static final double[] HOURS;

    static {
        double[] weights = {2, 1.8, 1.7, 1.7, 1.8, 2.4, 3.6, 4.6, 4.4, 3.8, 3.5, 3.4,
                3.4, 3.3, 3.4, 3.7, 4.3, 5.4, 6.4, 6.6, 6, 4.8, 3.6, 2.6};
        double sum = 0;
        for (double w : weights) sum += w;
        HOURS = new double[24];
        for (int h = 0; h < 24; h++) HOURS[h] = weights[h] / sum;
    }

    private final LocalDate today;
    private final int dailyDays;
    private final int intervalDays;
    /** "account/SERVICE" to daily readings and the service's price per unit. */
    private final Map<String, TreeMap<LocalDate, Double>> readings = new HashMap<>();
    private final Map<String, Double> rates = new HashMap<>();

    Usage(LocalDate today, int dailyDays, int intervalDays) {
        this.today = today;
        this.dailyDays = dailyDays;
        this.intervalDays = intervalDays;
    }

    void generate(String account, String service, JSONObject config) {
        double base = config.getDouble("daily");
        TreeMap<LocalDate, Double> days = new TreeMap<>();
        for (LocalDate d = today.minusDays(dailyDays); d.isBefore(today); d = d.plusDays(1)) {
            double season = Math.cos(2 * Math.PI * (d.getDayOfYear() - 15) / 365.0);
            double swing = switch (service) {
                case "GAS" -> 1 + 0.6 * season;
                case "WATER" -> 1 - 0.3 * season;
                default -> 1 + 0.25 * Math.abs(season);
            };
            double noise = new SplittableRandom((account + service).hashCode() * 31L + d.toEpochDay()).nextDouble();
            days.put(d, round(base * swing * (0.85 + 0.3 * noise)));
        }
        readings.put(account + "/" + service, days);
        rates.put(account + "/" + service, config.getDouble("rate"));
    }

    boolean has(String account, String service) {
        return readings.containsKey(account + "/" + service);
    }

    /** Consumption (units), cost (currency), demand (highest hourly rate) or roc (average hourly rate). */
    JSONArray points(String account, String service, String kind, String interval, LocalDate start, LocalDate end) {
        JSONArray points = new JSONArray();
        TreeMap<LocalDate, Double> days = readings.get(account + "/" + service);
        if (days == null) return points;
        Map<LocalDate, Double> range = days.subMap(start, true, end, true);
        double rate = rates.get(account + "/" + service);
        switch (interval) {
            case "interval" -> {
                LocalDate first = today.minusDays(intervalDays);
                for (Map.Entry<LocalDate, Double> day : range.entrySet()) {
                    if (day.getKey().isBefore(first)) continue;
                    for (int h = 0; h < 24; h++) {
                        // An hour's use is also its average rate, so consumption, demand and roc agree here.
                        points.put(point(String.format("%s %02d:00", day.getKey(), h), day.getValue() * HOURS[h]));
                    }
                }
            }
            case "daily" -> {
                for (Map.Entry<LocalDate, Double> day : range.entrySet()) {
                    points.put(point(day.getKey().toString(), daily(kind, day.getValue(), rate)));
                }
            }
            default -> {
                Map<YearMonth, double[]> months = new LinkedHashMap<>();
                for (Map.Entry<LocalDate, Double> day : range.entrySet()) {
                    // sum, count, highest
                    double[] m = months.computeIfAbsent(YearMonth.from(day.getKey()), k -> new double[3]);
                    double value = daily(kind, day.getValue(), rate);
                    m[0] += value;
                    m[1]++;
                    m[2] = Math.max(m[2], value);
                }
                for (Map.Entry<YearMonth, double[]> m : months.entrySet()) {
                    double[] v = m.getValue();
                    double value = switch (kind) {
                        case "demand" -> v[2];
                        case "roc" -> v[0] / v[1];
                        default -> v[0];
                    };
                    points.put(point(m.getKey().toString(), value));
                }
            }
        }
        return points;
    }

    private static double daily(String kind, double use, double rate) {
        return switch (kind) {
            case "cost" -> use * rate;
            case "demand" -> use * max(HOURS);
            case "roc" -> use / 24;
            default -> use;
        };
    }

    private static double max(double[] values) {
        double max = 0;
        for (double v : values) max = Math.max(max, v);
        return max;
    }

    private static JSONObject point(String date, double value) {
        return new JSONObject().put("date", date).put("value", round(value));
    }

    private static double round(double value) {
        return Math.round(value * 1000) / 1000.0;
    }
}
