/*
 * Runs a firmware update on its own thread. It opens a Wake link on the given port, checks it with
 * an echo, reads version strings, picks a bundled firmware resource from the application version
 * and streams it in chunks between reset, date and end commands. Every packet sent is followed by
 * a wait for an answer with the same command code. Answers arrive on the Wake reader thread
 * through dataRxed, which writes the volatile fields that waitAnswer polls. The two callbacks
 * receive the progress and the text.
 */
package ntc.radio.rk361.updater;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FWLoader extends Thread{
    private static final Logger dummyLogger = s -> {};
    private static final ProgressCallback  dummyProgressCallback = progress -> System.out.println(progress);
    private final String path;
    private Logger logger = dummyLogger;
    private ProgressCallback  progressCallback = dummyProgressCallback;
    private volatile boolean isStopped = false;

    /**
     * Command code of the latest answer, written by the Wake reader thread and set to -1 by
     * waitAnswer once consumed.
     */
    private volatile int last_answer = 0;
    private volatile String bl_ver = null;
    private volatile String app_ver = null;
    private volatile String uploaded = null;

    /**
     * Reads a zero-terminated string from offset; with no zero byte it runs to the end of the
     * array.
     */
    private static String extractString(byte[] data, int offset) {
        int i = offset;
        for (; i < data.length; i++) {
            if (0 == data[i])
                break;
        }

        return new String(data, offset, i - offset);
    }

    /**
     * Runs on the Wake reader thread with the whole received frame, so the payload starts at index
     * 4; an INFO answer holds three zero-terminated fields at offsets 4, 36 and 68.
     */
    private void dataRxed(int cmd, byte[] data) {

        switch (cmd) {
            case USBExchange.USB_ANSW_CRC_ERR:
                logger.log("CRC Error!");
                break;
            case USBExchange.USB_ANSW_GEN_ERR:
                logger.log("General error!");
                break;
            case USBExchange.USB_CMD_INFO:
                bl_ver = extractString(data, 4);
                app_ver = extractString(data, 4 + 32);
                uploaded = extractString(data, 4 + 32 + 32);
                break;
        }
        // Every answer, error codes included, replaces the last code; an error code never equals
        // an awaited command, so a pending waitAnswer runs on to its timeout.
        last_answer = cmd;

    }

    public FWLoader(String path) throws IOException {
        super();
        this.path = path;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
        if (this.logger == null)
            this.logger = dummyLogger;
    }

    public  void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
        if(this.progressCallback == null)
            this.progressCallback = dummyProgressCallback;
    }

    /**
     * Polls once a millisecond for up to 2000 rounds, so about two seconds or more. An answer that
     * came before the call still matches, which lets callers send first and wait after. The reset
     * to -1 stops a later wait for the same command from passing on this answer.
     */
    private void waitAnswer(int answ_cmd) throws InterruptedException, IOException {
        int rtrs = 2000;
        while(answ_cmd != last_answer) {
            Thread.sleep(1);
            if(--rtrs == 0)
                throw new IOException("No answer from radio");
            if(isStopped)
                throw new InterruptedException("Thread interrupted");
        }
        last_answer = -1;
    }

    /**
     * Fills the buffer completely unless the stream ends and returns -1 only when nothing was
     * read, so a 400-byte stream with a 187-byte buffer yields 187, 187, 26 and then -1.
     */
    private int read(InputStream is, byte[] buf) throws IOException {
        int pos = 0;
        do {
            int read =  is.read(buf, pos, buf.length - pos);

            if( -1 == read)
                break;
            pos += read;
        }while (pos < buf.length);
        return pos != 0 ? pos : -1;
    }

    private boolean is_v40_version(String app_version) {
        if(app_version.contains("0.9.b464")) return true;
        if(app_version.contains("0.9.b466")) return true;
        if(app_version.contains("0.9.b490")) return true;

        return false;
    }

    /**
     * After two fixed matches, strips every dot and every 'b' and parses the rest, so "0.9.b420"
     * becomes 9420 and counts, being below 9425; text that does not parse is printed and gives
     * false.
     */
    private boolean is_v30_version(String app_version) {
        if(app_version.contains("0.9.b488")) return true;
        // Это версия 3.0. Так как несколько отличная прошивка для этого устройства,
        // нужно поставить свою.
        if(app_version.contains("0.9.b492")) return true;
        app_version = app_version.replaceAll("\\.", "");
        app_version = app_version.replaceAll("b", "");
        try {
            int ver = Integer.parseInt(app_version);
            if(ver >= 9425)
                return false;
            else
                return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private boolean is_H_version(String app_version) {

        if(app_version.contains("H0/0") || app_version.contains("H3/0") || app_version.contains("H3/1") || app_version.contains("H4/0") || app_version.contains("H4/A")) return true;
        return false;
    }

    @Override
    public void run() {
        byte[] buf = new byte[187];
        InputStream is = null;

        // Leaving this block on return, error or success closes the Wake link, which stops and
        // joins its reader thread, whose exit closes the port.
        try (final WakeProtocol wake = new WakeProtocol(path)) {
            wake.setDataReadyCallback((cmd, data) -> dataRxed(cmd, data));
            wake.start();
            wake.sendPacket(USBExchange.USB_CMD_ECHO, null, 0);
            logger.log("Проверка связи\t\t\t\t\t");
            waitAnswer(USBExchange.USB_CMD_ECHO);
            logger.log("[Ok]\n");
            if (isStopped) {
                return;
            }

            wake.sendPacket(USBExchange.USB_CMD_INFO, null, 0);
            logger.log("Запрос информации\t\t\t\t");
            waitAnswer(USBExchange.USB_CMD_INFO);
            logger.log("[Ok]\n");
            if (bl_ver != null)
                logger.log("\tВЕРСИЯ ЗАГРУЗЧИКА:\t\t" + bl_ver + "\n");
            if (app_ver != null)
                logger.log("\tВЕРСИЯ ВПО:\t\t\t\t\t" + app_ver + "\n");

            if (uploaded != null)
                logger.log("\tДАТА ЗАГРУЗКИ\t\t\t\t" + uploaded + "\n");

            String fw_file = null;
            // Checked in this order, so a version in the first list never reaches the numeric test
            // of the second; a version that none of the three accepts is refused below.
            if (is_v40_version(app_ver)) {
                fw_file = "fw_h4.0.bin";
            } else if (is_v30_version(app_ver)) {
                fw_file = "fw_h3.0.bin";
            } else if(is_H_version(app_ver)) {
                fw_file = "fw.bin";
            }

            if (fw_file == null) {
                logger.log("Данную версию ВПО нельзя обновить.\n");
                logger.log("Обратитесь к производителю.\n");
                throw new IOException("fw version error");
            }
            if (isStopped) {
                return;
            }

            URL url = this.getClass().getResource(fw_file);
            is = url.openStream();

            wake.sendPacket(USBExchange.USB_CMD_WRITE_RESET, null, 0);
            logger.log("Начало обновления\n");
            waitAnswer(USBExchange.USB_CMD_WRITE_RESET);

            logger.log("Длина файла: " + is.available() + "\n");
            final DateFormat dateFormat = new SimpleDateFormat("HH-mm-ss/dd-MM-yyyy");
            final Date date = new Date();
            final String date_str = dateFormat.format(date);
            wake.sendPacket(USBExchange.USB_CMD_WRITE_DATE, date_str.getBytes(), date_str.length());
            waitAnswer(USBExchange.USB_CMD_WRITE_DATE);

            // Integer division counts whole chunks: 18700 bytes give 100 chunks and a step of
            // 0.01; a trailing partial chunk still adds a step, which the cap below absorbs.
            final float progStep = 1f / (is.available() / buf.length);
            float prog = 0f;
            for (int res; -1 < (res = read(is, buf)); ) {
                wake.sendPacket(USBExchange.USB_CMD_WRITE_NEXT, buf, res);
                waitAnswer(USBExchange.USB_CMD_WRITE_NEXT);
                prog += progStep;
                // Kept below 1, which the window takes as the end of the whole update.
                progressCallback.newProgress(Math.min(prog, 0.99f));
                // A stop ends the chunk loop early; the WRITE_END wait then throws on the flag
                // unless its answer has already come in.
                if (isStopped) {
                    break;
                }
            }

            wake.sendPacket(USBExchange.USB_CMD_WRITE_END, null, 0);
            waitAnswer(USBExchange.USB_CMD_WRITE_END);
            logger.log("Успех!\n");
            wake.sendPacket(USBExchange.USB_CMD_INFO, null, 0);
            logger.log("Запрос информации\t\t\t\t");
            waitAnswer(USBExchange.USB_CMD_INFO);
            logger.log("[Ok]\n");
            if (bl_ver != null)
                logger.log("\tВЕРСИЯ ЗАГРУЗЧИКА:\t\t" + bl_ver + "\n");
            if (app_ver != null)
                logger.log("\tВЕРСИЯ ВПО:\t\t\t\t\t" + app_ver + "\n");

            if (uploaded != null)
                logger.log("\tДАТА ЗАГРУЗКИ\t\t\t\t" + uploaded + "\n");

            progressCallback.newProgress(1.0f);
        } catch (IOException | InterruptedException ex) {
            progressCallback.newProgress(0.0f);
            logger.log("Ошибка!\n");
            ex.printStackTrace();
        } finally {
            if (null != is)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

    }

    /**
     * Only raises the flag and returns at once; the worker notices it in waitAnswer or at the
     * checks between steps.
     */
    public void setStopped() throws InterruptedException {
        isStopped = true;
    }

    public  interface  Logger {
        void log(String str);
    }

    public  interface  ProgressCallback {
        void newProgress(float progress);
    }
}
