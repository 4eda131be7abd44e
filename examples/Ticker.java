// A small program for the agent to run on: prints a tick every half second, ten times.
public class Ticker {
    public static void main(String[] args) throws InterruptedException {
        for (int i = 1; i <= 10; i++) {
            System.out.println("tick " + i);
            // Ten ticks 500 ms apart leave about five seconds before "done".
            Thread.sleep(500);
        }
        System.out.println("done");
    }
}
