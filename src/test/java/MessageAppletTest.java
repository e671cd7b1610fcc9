/*
 * Tests a MessageApplet by doing the host's work: a proxy AppletStub answers parameters from a
 * shared map, and the applet sits in a visible Frame. The tests then read its fields and sample
 * its off-screen buffer to check the text, scrolling, step size, restart point, border and
 * animation threads. open must run first in each test. close runs after every test and waits until
 * no live thread is inside MessageApplet.run, so each test starts with no animation threads.
 */
import static org.junit.Assert.*;

import java.applet.AppletStub;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

public class MessageAppletTest
{
	/**
	 * The stub reads this map on every getParameter call, so a test can change a value between
	 * stop and start.
	 */
	private final Map<String, String> parameters = new HashMap<>();
	private MessageApplet applet;
	private Frame frame;

	// Does the host's part (a stub answering the parameters, a shown Frame, init, start); returns what start printed
	private String open(int height, String... namesAndValues)
	{
		// Arguments come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the missing value.
		for (int i = 0; i < namesAndValues.length; i += 2)
			parameters.put(namesAndValues[i], namesAndValues[i + 1]);
		applet = new MessageApplet();
		// getParameter returns the map entry, or null for an absent name; any other stub method
		// gets null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class},
			(proxy, method, arguments) -> method.getName().equals("getParameter") ? parameters.get(arguments[0]) : null));
		frame = new Frame();
		frame.add(applet);
		frame.setSize(400, height);
		applet.init();
		frame.setVisible(true);
		// System.out is swapped only around start, so the returned text holds only what start
		// printed.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		applet.start();
		System.setOut(out);
		return printed.toString();
	}

	@After
	public void close() throws Exception
	{
		applet.stop();
		frame.dispose();
		waitFor(() -> animationThreads().isEmpty());
	}

	// {leftmost column, rightmost column, lowest row} of the dark pixels inside the border, read on the event thread
	private int[] ink() throws Exception
	{
		int[] box = {-1, -1, -1};
		EventQueue.invokeAndWait(() -> {
			// The buffer can be null before the first frame is drawn, and then the box stays all
			// -1; coordinates start at 1 and stop before the last column and row to skip the
			// border.
			for (int x = 1; applet.offScreenBuffer != null && x < applet.width - 1; x++)
				for (int y = 1; y < applet.height - 1; y++)
					if ((((BufferedImage) applet.offScreenBuffer).getRGB(x, y) & 0xff) < 128)
					{
						// x grows in the outer loop, so the first dark column found is kept as the
						// leftmost.
						box[0] = box[0] < 0 ? x : box[0];
						box[1] = x;
						box[2] = Math.max(box[2], y);
					}
		});
		return box;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// At most 4000 polls of 5 ms each, about 20 seconds, before the test fails.
		for (int tries = 0; !condition.call(); tries++)
		{
			assertTrue("waited too long", tries < 4000);
			Thread.sleep(5);
		}
	}

	private static List<Thread> animationThreads()
	{
		// Animation threads are found by a MessageApplet.run frame on their stack, not by name.
		return Thread.getAllStackTraces().entrySet().stream().filter(entry -> entry.getKey().isAlive()
			&& Arrays.stream(entry.getValue()).anyMatch(call -> call.toString().contains("MessageApplet.run(")))
			.map(Map.Entry::getKey).collect(Collectors.toList());
	}

	// How far the text moves left between two frames in a row
	private int stepSeen() throws Exception
	{
		int[] left = {-1};
		// The first wait needs visible text; the second needs the next frame, e.g. 340 then 335
		// gives a step of 5.
		waitFor(() -> (left[0] = ink()[0]) > 0);
		int first = left[0];
		waitFor(() -> (left[0] = ink()[0]) != first);
		return first - left[0];
	}

	@Test
	public void scrollsTheMessageLeftOnAWhiteFieldWithABlackBorder() throws Exception
	{
		assertEquals("", open(40, "MESSAGE", "HELLO", "SPEED", "20"));
		assertEquals("HELLO", applet.message);
		assertEquals(new Font("Serif", Font.BOLD, 24), applet.font);
		// it starts at the right edge and moves left
		waitFor(() -> ink()[0] > 0);
		assertTrue(ink()[0] > 300);
		assertTrue(stepSeen() > 0);
		// capitals stand on the baseline at 3/4 of the height
		assertEquals(29, ink()[2]);
		EventQueue.invokeAndWait(() -> {
			for (int x = 0; x < applet.width; x++)
				for (int y = 0; y < applet.height; y++)
				{
					boolean border = x == 0 || y == 0 || x == applet.width - 1 || y == applet.height - 1;
					if (border || y == 1)
						assertEquals(border ? 0 : 0xffffff, ((BufferedImage) applet.offScreenBuffer).getRGB(x, y) & 0xffffff);
				}
		});
	}

	@Test
	public void withoutParametersShowsTheDefaultMessageEvery50Milliseconds() throws Exception
	{
		// With no parameters, start prints this line and falls back to the default message and a
		// 50 ms delay.
		assertEquals("Error in loading parameters" + System.lineSeparator(), open(40));
		assertEquals("No string loaded...", applet.message);
		Field delay = MessageApplet.class.getDeclaredField("delay");
		delay.setAccessible(true);
		assertEquals(50, delay.getInt(applet));
		waitFor(() -> ink()[0] > 0);
		// a non-numeric SPEED still keeps the MESSAGE read before it
		close();
		assertEquals("Error in loading parameters" + System.lineSeparator(), open(40, "MESSAGE", "Kept", "SPEED", "fast"));
		assertEquals("Kept", applet.message);
		assertEquals(50, delay.getInt(applet));
	}

	@Test
	public void stopAndDestroyEndTheAnimationAndStartScrollsAgainFromTheRight() throws Exception
	{
		open(40, "MESSAGE", "Hello", "SPEED", "20");
		waitFor(() -> ink()[0] > 0 && ink()[0] < 300);
		applet.stop();
		waitFor(() -> animationThreads().isEmpty());
		parameters.put("MESSAGE", "Again");
		applet.start();
		assertEquals("Again", applet.message);
		waitFor(() -> ink()[0] >= 300);
		// a quick stop and start leaves exactly one animation thread
		Thread old = animationThreads().get(0);
		applet.stop();
		applet.start();
		// The thread that ran before the quick stop/start must end within 20 seconds.
		old.join(20000);
		assertFalse(old.isAlive());
		waitFor(() -> animationThreads().size() == 1);
		applet.destroy();
		waitFor(() -> animationThreads().isEmpty());
	}

	@Test
	public void theStepIsAQuarterOfTheSpaceWidthAndAtLeastTwoPixels() throws Exception
	{
		// a 12-point space is 4 pixels wide, a 120-point one 42
		open(20, "SPEED", "100");
		assertEquals(2, stepSeen());
		close();
		open(200, "SPEED", "100");
		assertEquals(applet.getFontMetrics(applet.font).charWidth(' ') / 4, stepSeen());
	}

	@Test
	public void restartsAtTheRightEdgeOnceTheTextHasLeftTheView() throws Exception
	{
		open(40, "MESSAGE", "Hello", "SPEED", "20");
		int[] lastRight = {-1};
		int[][] box = new int[1][];
		// wait for the text to jump back right
		waitFor(() -> {
			box[0] = ink();
			// A right edge more than 20 pixels past the last one seen marks the jump back to the
			// right.
			if (lastRight[0] >= 0 && box[0][1] > lastRight[0] + 20)
				return true;
			if (box[0][1] >= 0)
				lastRight[0] = box[0][1];
			return false;
		});
		// The text had nearly left the view (right edge at most 8) and now starts near the right
		// side of the 400-pixel frame.
		assertTrue("still in view at the restart: " + lastRight[0], lastRight[0] <= 8);
		assertTrue(box[0][0] >= 380);
	}
}
