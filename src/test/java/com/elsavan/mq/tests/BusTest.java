/*
 * Exercises the message bus end to end from this JVM. openBuses runs once: it opens buses 1 and 2
 * on loopback, routes OptPos messages from bus 1 and Long messages from bus 2 into static queues,
 * and redirects standard output into a buffer. Each test launches child JVMs through start, which
 * records them so stopChildren can kill them and empty both queues before the next test.
 */
package com.elsavan.mq.tests;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.management.ManagementFactory;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import org.junit.*;

import com.elsavan.mq.bus.MWMessageBus;

/** The test JVM is one side of each bus; ServerTest and ClientTest run as child processes, as they do for a user. */
public class BusTest {

	static MWMessageBus bus1, bus2;
	static LinkedBlockingQueue<Object> positions = new LinkedBlockingQueue<>(), times = new LinkedBlockingQueue<>();
	static ByteArrayOutputStream out = new ByteArrayOutputStream();
	List<Process> children = new ArrayList<>();

	@BeforeClass
	public static void openBuses() {
		// Autoflush keeps the buffer current, and it is never reset, so it accumulates output
		// across tests.
		System.setOut(new PrintStream(out, true));
		bus1 = new MWMessageBus(1, "127.0.0.1");
		bus1.addListener(positions::add, OptPos.class);
		bus2 = new MWMessageBus(2, "127.0.0.1");
		bus2.addListener(message -> {
			times.add(message);
			// The message is queued before the throw, so the first test can check both that times
			// keep arriving and that the failure is printed.
			throw new IllegalStateException("listener failed");
		}, Long.class);
	}

	Process start(String main) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		// Children inherit this JVM's arguments and classpath, so they load the same classes.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "com.elsavan.mq.tests." + main));
		// Merged error output lets the reader in the second test see everything a child writes.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		children.add(p);
		return p;
	}

	@After
	public void stopChildren() throws InterruptedException {
		for (Process p : children)
			p.destroyForcibly().waitFor();
		positions.clear();
		times.clear();
	}

	@Test(timeout = 20000)
	public void serverAnswersEachOneAndPublishesTimeDespiteThrowingListener() throws Exception {
		start("ServerTest");
		long t1 = (Long) times.take(), t2 = (Long) times.take();
		// Consecutive published times must lie 0.8 to 1.5 seconds apart.
		assertTrue(t2 - t1 > 800 && t2 - t1 < 1500);
		assertTrue(out.toString().contains("MQ : listener failed"));
		OptPos first;
		do // fast-cast drops the first message from each new sender
			bus1.writeObject(1);
		while ((first = (OptPos) positions.poll(300, TimeUnit.MILLISECONDS)) == null);
		bus1.writeObject("no listener");
		bus1.writeObject(2);
		// Neither a String nor the value 2 may produce a position within one second.
		assertNull(positions.poll(1, TimeUnit.SECONDS));
		for (int i = 1; i <= 2; i++) {
			bus1.writeObject(1);
			OptPos pos = (OptPos) positions.take();
			// Each further 1 should advance z by one: first.z plus 1, then first.z plus 2.
			assertEquals(first.z + i, pos.z, 0);
			assertTrue(Math.abs(System.currentTimeMillis() - pos.tms) < 1000);
		}
	}

	@Test(timeout = 20000)
	public void clientPrintsReceivedPositionTimesAndBusTwoTimes() throws Exception {
		start("ServerTest");
		BufferedReader reader = new BufferedReader(new InputStreamReader(start("ClientTest").getInputStream()));
		Set<String> lines = new HashSet<>();
		while (true) { // a printed tms that is no bus-2 time, and a bus-2 time that is no tms
			// At end of stream readLine yields null, so the loop then ends only by the test
			// timeout.
			lines.add(reader.readLine());
			Set<String> tms = positions.stream().map(o -> "" + ((OptPos) o).tms).collect(Collectors.toSet());
			Set<String> longs = times.stream().map(String::valueOf).collect(Collectors.toSet());
			if (lines.stream().anyMatch(l -> tms.contains(l) && !longs.contains(l))
					&& lines.stream().anyMatch(l -> longs.contains(l) && !tms.contains(l)))
				return;
		}
	}
}
