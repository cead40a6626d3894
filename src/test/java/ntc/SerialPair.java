/*
 * Starts socat with two raw pseudo-terminals linked as radio and program inside a fresh temporary
 * directory, and waits until both links exist. The two end methods hand out the link paths. close
 * stops socat and deletes the links and the directory. open either returns a ready pair or throws
 * after cleaning up.
 */
package ntc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A serial pseudo-terminal pair made with socat: a radio stand-in sits on one end and the program
 * opens the other.
 */
public final class SerialPair {

    private final Process socat;
    private final Path dir;

    private SerialPair(Process socat, Path dir) {
        this.socat = socat;
        this.dir = dir;
    }

    public static SerialPair open() throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("serial");
        Path radio = dir.resolve("radio");
        Path program = dir.resolve("program");
        Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + radio, "pty,raw,echo=0,link=" + program)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        SerialPair pair = new SerialPair(p, dir);
        // Polls up to 100 times with 50 ms sleeps, about five seconds, and stops early once socat
        // has exited.
        for (int i = 0; i < 100; i++) {
            if (Files.exists(radio) && Files.exists(program)) {
                return pair;
            }
            if (!p.isAlive()) {
                break;
            }
            Thread.sleep(50);
        }
        // On failure the pair is closed so that neither socat nor the temporary directory outlives
        // the exception.
        pair.close();
        throw new IOException("socat did not make the pty pair");
    }

    public String radioEnd() {
        return dir.resolve("radio").toString();
    }

    public String programEnd() {
        return dir.resolve("program").toString();
    }

    public void close() {
        socat.destroy();
        try {
            socat.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the directory is still cleaned up
            // afterwards.
            Thread.currentThread().interrupt();
        }
        File[] files = dir.toFile().listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.toFile().delete();
    }
}
