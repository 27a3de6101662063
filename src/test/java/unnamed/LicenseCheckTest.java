/*
 * Runs the engine against each licence folder state in turn. Each case empties the extensions
 * folder, writes at most one licence file, calculates a three-bar chart, and expects a not-ready
 * aggregator, a given message and an expiry label. A local HTTP server from RefusingLicenseServer
 * answers the server calls, and a system property points the licence server address at it for the
 * length of the test.
 */
package unnamed;

import static com.fendeto.studio.Charts.BAR;
import static com.fendeto.studio.Charts.add;
import static com.fendeto.studio.Charts.chart;
import static com.fendeto.studio.Charts.ny;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendeto.studio.example.ChartExample;
import com.fendeto.studio.tick_engine.TickBarAggregator;
import com.fendeto.studio.tick_engine.TickEngine;
import com.fendeto.studio.tick_engine.TickStateRegistry;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import licenseserver.RefusingLicenseServer;
import org.junit.jupiter.api.Test;

/** The Tick Engine on a chart refuses, and says why, for each licence folder a user can have. */
class LicenseCheckTest
{
    /**
     * This is the real folder under the user's home, and onlyFile deletes every entry in it before
     * each case and again at the end.
     */
    private static final Path FOLDER = Path.of(System.getProperty("user.home"), "MotiveWave Extensions");

    private static void refusesWith(String symbol, String message)
    {
        ChartExample chart = chart(symbol);
        for (int k = 0; k < 3; k++) add(chart, ny(8, 10, 0) + k * BAR, 100, 1, true);
        // The engine is loaded directly rather than through checkedEngine.
        TickEngine engine = chart.load(new TickEngine());
        chart.calculate();
        TickBarAggregator agg = TickStateRegistry.lookup(chart.ctx.getInstrument(), chart.ctx.getChartBarSize());
        assertFalse(agg.isReady());
        assertEquals(message, agg.getErrorMessage());
        assertTrue(engine.getFigures().stream().anyMatch(f -> f instanceof ExpiryLabelFigure));
        chart.destroy();
    }

    private static void onlyFile(String name, String json) throws Exception
    {
        Files.createDirectories(FOLDER);
        try (Stream<Path> files = Files.list(FOLDER))
        {
            // Files.list yields only the folder's direct entries; try-with-resources closes the
            // stream.
            for (Path p : (Iterable<Path>) files::iterator) Files.delete(p);
        }
        // A null name leaves the folder empty, which is the no-file case.
        if (name != null) Files.writeString(FOLDER.resolve(name), json);
    }

    @Test
    void engineRefusesWithoutAFileWithATamperedLifetimeFileAndWithAnUnboundSubscriptionTheServerRefuses() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back to build the property.
        HttpServer server = RefusingLicenseServer.start(0);
        System.setProperty("fendeto.licenseServer", "http://127.0.0.1:" + server.getAddress().getPort());
        try
        {
            onlyFile(null, null);
            refusesWith("LIC1", "No license file found in the MotiveWave Extensions folder.");

            // A lifetime file whose signature does not validate, which the engine reports as
            // tampering.
            onlyFile("lifetime.json", "{\"license_key\":\"SIQ-L-0042\",\"plan\":\"lifetime\",\"status\":\"active\",\"expires\":\"2099-12-31\","
                + "\"sig_key_version\":\"lt1\",\"signature\":\"" + "A".repeat(86) + "==\"}");
            refusesWith("LIC2", "License signature validation failed. Your license may have been tampered with.");

            // A subscription whose machine id is unset, which the refusing server answers with not
            // found.
            onlyFile("subscription.json", "{\"license_key\":\"SUB-1001\",\"customer_id\":\"c7\",\"plan\":\"monthly\",\"machine_id\":\"unset\",\"status\":\"active\"}");
            refusesWith("LIC3", "License not found. Please contact support at info@vendor.example");
        }
        finally
        {
            // Stops the server, clears the property and empties the folder whether or not a case
            // failed.
            server.stop(0);
            System.clearProperty("fendeto.licenseServer");
            onlyFile(null, null);
        }
    }
}
