// Stand-in for an OpenOCD telnet server with a simulated target device behind it, so that the
// Live Memory View can be tried and tested without a debug probe. It listens on this machine only.
// Run: java stubs/OpenOcdStub.java [port (4444)] [name of the axi target (sim.armv7.axi)]
// The memory is little-endian: the 32-bit word at address A holds A itself, except the words at
// addresses ending in hex C, which hold a counter that the device advances at every memory read.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class OpenOcdStub {
	static final List<String> READS = List.of("mdb", "mdh", "mdw", "mdd");
	static final AtomicInteger counter = new AtomicInteger();
	static String axiTarget = "sim.armv7.axi";
	static final String OTHER_TARGET = "sim.cm4";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4444;
		if (args.length > 1) axiTarget = args[1];
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			out.println("Open On-Chip Debugger");
			out.println("> ");
			for (String line; (line = in.readLine()) != null;) {
				if (line.isBlank()) continue;
				out.println(reply(line.trim().split("\\s+")));
				out.println();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static String reply(String[] words) {
		if (words.length == 1 && words[0].equals("targets")) {
			return "    TargetName         Type       Endian TapName            State\n"
					+ "--  ------------------ ---------- ------ ------------------ ------------\n"
					+ String.format(" 0* %-18s cortex_a   little %-18s running%n", axiTarget, "sim.cpu")
					+ String.format(" 1  %-18s cortex_m   little %-18s running", OTHER_TARGET, "sim.m4");
		}
		int size = words.length == 4 ? READS.indexOf(words[1]) : -1;
		if (size < 0 || !(words[0].equals(axiTarget) || words[0].equals(OTHER_TARGET))) {
			return "invalid command name \"" + String.join(" ", words) + "\"";
		}
		try {
			return dump(1 << size, Long.decode(words[2]), Integer.decode(words[3]));
		} catch (NumberFormatException e) {
			return "invalid number: " + e.getMessage();
		}
	}

	// count items of size bytes from address, 32 bytes a line, as OpenOCD prints them
	static String dump(int size, long address, int count) {
		long reads = counter.incrementAndGet();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < count; i++) {
			long at = address + (long) i * size;
			if (i % (32 / size) == 0) text.append(i == 0 ? "" : "\n").append(String.format("0x%08x:", at));
			long value = 0;
			for (int b = size - 1; b >= 0; b--) {
				long word = ((at + b) & 12) == 12 ? reads : (at + b) & 0xfffffffcL;
				value = value << 8 | (word >>> 8 * ((at + b) & 3) & 0xff);
			}
			text.append(String.format(" %0" + 2 * size + "x", value));
		}
		return text.toString();
	}
}
