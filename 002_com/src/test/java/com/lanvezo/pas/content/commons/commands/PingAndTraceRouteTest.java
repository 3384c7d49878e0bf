package com.lanvezo.pas.content.commons.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import stubs.LocalActionRegistry;

import com.lanvezo.pas.content.commons.commands.ping.LinuxPingCommand;
import com.lanvezo.pas.content.commons.commands.ping.PingCommandFactory;
import com.lanvezo.pas.content.commons.commands.ping.SolarisPingCommand;
import com.lanvezo.pas.content.commons.commands.ping.WindowsPingCommand;
import com.lanvezo.pas.content.commons.commands.traceroute.LinuxTraceRouteCommand;
import com.lanvezo.pas.content.commons.commands.traceroute.SolarisTraceRouteCommand;
import com.lanvezo.pas.content.commons.commands.traceroute.TraceRouteCommandFactory;
import com.lanvezo.pas.content.commons.commands.traceroute.WindowsTraceRouteCommand;
import com.lanvezo.pas.content.commons.osDetector.IOSDetector;
import com.lanvezo.pas.content.commons.osDetector.LocalOSDetector;
import com.lanvezo.pas.content.commons.osDetector.OSDetectorFactory;

public class PingAndTraceRouteTest
{
    static Map<String, String> args(String... pairs)
    {
        Map<String, String> args = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2)
            args.put(pairs[i], pairs[i + 1]);
        return args;
    }

    @Test
    public void linuxPingThroughTheLocalExecutor() throws Exception
    {
        ICommand ping = PingCommandFactory.getExecutor(new LocalOSDetector().getOS());
        ping.setExecutorType("local");

        String output = ping.execute(args("TARGET", "127.0.0.1", "PACKET_COUNT", "2"));
        Map<String, String> parsed = ping.parseOutput();

        assertTrue(output, output.contains("2 packets transmitted"));
        assertEquals("2", parsed.get("PACKETS_SENT"));
        assertEquals("2", parsed.get("PACKETS_RECEIVED"));
        assertEquals("0", parsed.get("PERCENTAGE_PACKETS_LOST"));
        assertEquals("0", parsed.get("RETURN_CODE"));
        double min = Double.parseDouble(parsed.get("TRANSMISSION_TIME_MIN"));
        double avg = Double.parseDouble(parsed.get("TRANSMISSION_TIME_AVG"));
        double max = Double.parseDouble(parsed.get("TRANSMISSION_TIME_MAX"));
        assertTrue(min <= avg && avg <= max);
    }

    @Test
    public void pingThroughWmiRunsThroughTheRegistry() throws Exception
    {
        ICommand ping = new LinuxPingCommand();
        ping.setExecutorType("wmi");
        ping.setRemoteCredentials("localhost", "admin", "pw");
        ping.setActionRegistry(new LocalActionRegistry());

        ping.execute(args("TARGET", "127.0.0.1", "PACKET_COUNT", "1"));

        assertEquals("1", ping.parseOutput().get("PACKETS_RECEIVED"));
    }

    @Test
    public void linuxPingOfATargetThatDoesNotAnswerGivesTheLoss() throws Exception
    {
        RecordedExecutor executor = new RecordedExecutor("PING 192.0.2.77 (192.0.2.77) 56(84) bytes of data.\n"
            + "From 192.0.2.2 icmp_seq=1 Destination Host Unreachable\n\n--- 192.0.2.77 ping statistics ---\n"
            + "4 packets transmitted, 0 received, +4 errors, 100% packet loss, time 3060ms\n", "", 1);

        Map<String, String> parsed = RecordedExecutor.run(new LinuxPingCommand(), executor, args("TARGET", "192.0.2.77"));

        assertEquals("ping -c 4 192.0.2.77", executor.command);
        assertEquals("100", parsed.get("PERCENTAGE_PACKETS_LOST"));
        assertEquals("1", parsed.get("RETURN_CODE"));
    }

    @Test
    public void pingRefusesUnknownArgumentsAndOptionLikeTargets() throws Exception
    {
        for (Map<String, String> bad : new Map[] { args("TARGET", "h", "COLOR", "red"), args("TARGET", "-f"), args("PACKET_COUNT", "2") })
        {
            try
            {
                RecordedExecutor.run(new LinuxPingCommand(), new RecordedExecutor("", "", 0), bad);
                assertTrue("expected a refusal of " + bad, false);
            }
            catch (Exception expected)
            {
            }
        }
    }

    @Test
    public void linuxTraceRouteThroughTheLocalExecutor() throws Exception
    {
        ICommand trace = TraceRouteCommandFactory.getExecutor(OSDetectorFactory.getExecutor("LOCAL").getOS());
        trace.setExecutorType("local");

        trace.execute(args("TARGET", "127.0.0.1", "MAX_HOPS", "3"));
        Map<String, String> parsed = trace.parseOutput();

        assertEquals("127.0.0.1", parsed.get("ADDRESS"));
        assertTrue(parsed.get("HOPS"), parsed.get("HOPS").endsWith("(127.0.0.1)"));
        assertEquals(3, parsed.get("TIMES").split(" ").length);
        assertEquals("0", parsed.get("RETURN_CODE"));
    }

    @Test
    public void linuxTraceRouteOfTenOrMoreHops() throws Exception
    {
        RecordedExecutor executor = new RecordedExecutor("traceroute to example.org (198.51.100.34), 30 hops max, 60 byte packets\n"
            + " 1  gw.lan (192.168.1.1)  0.512 ms  0.480 ms  0.470 ms\n"
            + " 2  10.10.0.1 (10.10.0.1)  8.101 ms  8.012 ms  8.230 ms\n"
            + " 9  * * *\n"
            + "10  cms.example.net (203.0.113.10)  20.110 ms  20.320 ms  20.215 ms\n"
            + "11  198.51.100.34 (198.51.100.34)  21.011 ms  21.140 ms  21.222 ms\n", "", 0);

        Map<String, String> parsed = RecordedExecutor.run(new LinuxTraceRouteCommand(), executor,
            args("TARGET", "example.org", "TIMEOUT", "1500"));

        assertEquals("traceroute -w 2 example.org", executor.command);
        assertEquals("198.51.100.34", parsed.get("ADDRESS"));
        assertEquals("gw.lan (192.168.1.1),10.10.0.1,cms.example.net (203.0.113.10),198.51.100.34", parsed.get("HOPS"));
        assertEquals("0.512 0.480 0.470,8.101 8.012 8.230,20.110 20.320 20.215,21.011 21.140 21.222", parsed.get("TIMES"));
    }

    @Test
    public void windowsPingAndTraceRoute() throws Exception
    {
        RecordedExecutor ping = new RecordedExecutor("\r\nPinging 10.0.0.5 with 64 bytes of data:\r\n"
            + "Reply from 10.0.0.5: bytes=64 time=1ms TTL=128\r\n\r\nPing statistics for 10.0.0.5:\r\n"
            + "    Packets: Sent = 3, Received = 2, Lost = 1 (33% loss),\r\n"
            + "Approximate round trip times in milli-seconds:\r\n    Minimum = 1ms, Maximum = 3ms, Average = 2ms\r\n", "", 0);
        Map<String, String> parsed = RecordedExecutor.run(new WindowsPingCommand(), ping,
            args("TARGET", "10.0.0.5", "PACKET_COUNT", "3", "PACKET_SIZE", "64"));

        assertEquals("ping -l 64 -n 3 10.0.0.5", ping.command);
        assertEquals("3|2|33|1|3|2", String.join("|", parsed.get("PACKETS_SENT"), parsed.get("PACKETS_RECEIVED"),
            parsed.get("PERCENTAGE_PACKETS_LOST"), parsed.get("TRANSMISSION_TIME_MIN"), parsed.get("TRANSMISSION_TIME_MAX"),
            parsed.get("TRANSMISSION_TIME_AVG")));

        RecordedExecutor trace = new RecordedExecutor("\r\nTracing route to host.example.com [198.51.100.7]\r\n"
            + "over a maximum of 30 hops:\r\n\r\n  1    <1 ms    <1 ms    <1 ms  192.168.0.1\r\n"
            + "  2     5 ms     4 ms     6 ms  cms.example.net [198.51.100.1]\r\n"
            + "  3     *        *        *     Request timed out.\r\n"
            + "  4     7 ms     8 ms     7 ms  host.example.com [198.51.100.7]\r\n\r\nTrace complete.\r\n", "", 0);
        parsed = RecordedExecutor.run(new WindowsTraceRouteCommand(), trace, args("TARGET", "host.example.com", "MAX_HOPS", "5"));

        assertEquals("tracert -h 5 -w 1000 host.example.com", trace.command);
        assertEquals("198.51.100.7", parsed.get("ADDRESS"));
        assertEquals("192.168.0.1,cms.example.net [198.51.100.1],host.example.com [198.51.100.7]", parsed.get("HOPS"));
        assertEquals("<1 <1 <1,5 4 6,7 8 7", parsed.get("TIMES"));
    }

    @Test
    public void solarisPingAndTraceRoute() throws Exception
    {
        RecordedExecutor ping = new RecordedExecutor("PING sun1: 56 data bytes\n"
            + "64 bytes from sun1 (10.1.1.1): icmp_seq=0. time=0.10 ms\n----sun1 PING Statistics----\n"
            + "4 packets transmitted, 4 packets received, 0% packet loss\n"
            + "round-trip (ms)  min/avg/max/stddev = 0.10/0.20/0.40/0.05\n", "", 0);
        Map<String, String> parsed = RecordedExecutor.run(new SolarisPingCommand(), ping, args("TARGET", "sun1", "IP_VERSION", "6"));

        assertEquals("ping -A inet6 -s sun1 56 4", ping.command);
        assertEquals("4|4|0|0.10|0.20|0.40", String.join("|", parsed.get("PACKETS_SENT"), parsed.get("PACKETS_RECEIVED"),
            parsed.get("PERCENTAGE_PACKETS_LOST"), parsed.get("TRANSMISSION_TIME_MIN"), parsed.get("TRANSMISSION_TIME_AVG"),
            parsed.get("TRANSMISSION_TIME_MAX")));
        try
        {
            RecordedExecutor.run(new SolarisPingCommand(), ping, args("TARGET", "sun1", "IP_VERSION", "5"));
            assertTrue("expected a refusal", false);
        }
        catch (IllegalArgumentException expected)
        {
        }

        RecordedExecutor trace = new RecordedExecutor(" 1  gw (10.1.1.254)  0.412 ms  0.301 ms  0.298 ms\n"
            + " 2  * * *\n10  farms.example.com (10.9.9.9)  9.1 ms  9.2 ms  9.0 ms\n",
            "traceroute to farms.example.com (10.9.9.9), 30 hops max, 40 byte packets\n", 0);
        parsed = RecordedExecutor.run(new SolarisTraceRouteCommand(), trace, args("TARGET", "farms.example.com"));

        assertEquals("traceroute -w 2 farms.example.com", trace.command);
        assertEquals("10.9.9.9", parsed.get("ADDRESS"));
        assertEquals("gw (10.1.1.254),farms.example.com (10.9.9.9)", parsed.get("HOPS"));
        assertEquals("0.412 0.301 0.298,9.1 9.2 9.0", parsed.get("TIMES"));
    }

    @Test
    public void theOsIsDetectedAndAnOsWithoutACommandIsRefused() throws Exception
    {
        assertEquals(IOSDetector.OS.LINUX, OSDetectorFactory.getExecutor("LOCAL").getOS());
        try
        {
            TraceRouteCommandFactory.getExecutor(IOSDetector.OS.AIX);
            assertTrue("expected a refusal", false);
        }
        catch (Exception expected)
        {
            assertTrue(expected.getMessage().contains("does not support OS: AIX"));
        }
    }
}
