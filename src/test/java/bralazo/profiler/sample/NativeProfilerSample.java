package bralazo.profiler.sample;

/**
 * A small program that NativeProfilerTraceTest runs under the native profiler stand-in: static
 * and instance calls, constructors, an exit by exception and a second thread.
 */
public class NativeProfilerSample {
    private int total;

    NativeProfilerSample(int start) {
        total = start;
    }

    int add(int[] values) {
        for (int v : values) {
            total += v;
        }
        return total;
    }

    void fail() {
        throw new IllegalStateException("expected");
    }

    static String twice(String s) {
        return s + s;
    }

    static class Worker extends Thread {
        Worker() {
            super("worker");
        }

        @Override
        public void run() {
            new NativeProfilerSample(twice("x").length()).add(new int[0]);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        NativeProfilerSample sample = new NativeProfilerSample(1);
        sample.add(new int[] {2, 3});
        try {
            sample.fail();
        } catch (IllegalStateException e) {
            // the trace shows fail() left by this exception
        }
        Worker worker = new Worker();
        worker.start();
        worker.join();
        System.out.println("sample done");
    }
}
