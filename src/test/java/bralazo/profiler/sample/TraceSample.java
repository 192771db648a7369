package bralazo.profiler.sample;

/**
 * A small program that AgentTraceTest runs under the Java tracing agent stand-in: static and
 * instance calls, constructors, an exit by exception caught by its caller and a second thread.
 */
public class TraceSample {
	private int total;

	TraceSample(int start) {
		total = start;
	}

	int add(int value) {
		total += value;
		return total;
	}

	void fail() {
		throw new IllegalStateException("expected");
	}

	static int twice(int value) {
		return value * 2;
	}

	static class Worker implements Runnable {
		public void run() {
			new TraceSample(twice(3)).add(1);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		TraceSample sample = new TraceSample(1);
		// twice(2) runs before add, so both appear as children of main, twice first.
		sample.add(twice(2));
		try {
			sample.fail();
		}
		catch (IllegalStateException e) {
			System.out.println("caught " + e.getMessage());
		}
		// The name "worker" is the key AgentTraceTest uses to find this thread's tree.
		Thread worker = new Thread(new Worker(), "worker");
		worker.start();
		// join makes "sample done" print only after the worker has finished.
		worker.join();
		System.out.println("sample done");
	}
}
