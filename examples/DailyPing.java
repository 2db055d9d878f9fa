/*
 * Example caller: sends the day's ping for one product and prints the result and the install id.
 * Run against the built jar:
 * java -cp target/renrotor-analytics-1.1.0.jar examples/DailyPing.java <endpoint> <productId> <appVersion> <apiKey> [--reset]
 */
import com.renrotor.analytics.AnalyticsOptions;
import com.renrotor.analytics.RenrotorAnalytics;

import java.util.Map;

public class DailyPing {

    public static void main(String[] args) {
        if (args.length < 4) {
            System.err.println("usage: DailyPing <endpoint> <productId> <appVersion> <apiKey> [--reset]");
            System.exit(2);
        }
        var productId = args[1];
        if (args.length > 4 && args[4].equals("--reset")) RenrotorAnalytics.resetDailyPing(productId);

        var options = new AnalyticsOptions(productId, args[2], args[3])
                .setEndpoint(args[0])
                .setIsPremium(true)
                .setCustomFields(Map.of("plan", "pro", "seats", 3));
        System.out.println(RenrotorAnalytics.start(options).join());
        System.out.println("install id: " + RenrotorAnalytics.getInstallId(productId));
    }
}
