/*
 * Fetches a URL over an HttpConnection, decodes the whole body as UTF-8 and feeds it to the
 * parser. It then schedules okHandler or errorHandler on the midlet's display through
 * callSerially. Being a Runnable, it can be enqueued on a BackgroundWorker, which keeps network
 * work off the display thread.
 */
package test01;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class UrlRequestor implements Runnable {

    private final String url;
    private final ResponseParser parser;

	private final Hello midlet;
    private final OkHandler okHandler;
    private final ErrorHandler errorHandler;

    UrlRequestor (Hello p_midlet, String p_url, ResponseParser p_parser,
			OkHandler p_okHandler, ErrorHandler p_errorHandler)  {
        midlet = p_midlet;
        url = p_url;
        parser = p_parser;
        okHandler = p_okHandler;
        errorHandler = p_errorHandler;
    }
    
    /**
     * Выполняет запрос и разбирает ответ.
     * В поток дисплея передается либо okHandler при нормальном запросе,
     * либо errorHandler если не удалось прочитать строку-ответ.
     */
    public void run() {
        HttpConnection hc = null;
        InputStream dis = null;

        // The parser is handed over before the request, so the ok handler can read the parsed
        // results when it runs.
        if (okHandler != null) {
        	okHandler.setParser(parser);
        }

        try {
            hc = (HttpConnection) Connector.open (url);
            dis = hc.openInputStream();

            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            int ch;
            // Collects every byte up to -1 before decoding, because decoding piece by piece could
            // split multi-byte UTF-8 characters.
            while ((ch = dis.read()) != -1) {
                bytestream.write(ch);
            }

            String response = new String(bytestream.toByteArray(), "UTF-8");
            bytestream.close();

            if (null != parser) {
                parser.parseResponse(response);
            }
        } catch (Exception e) {
            // Any failure, including one thrown by the parser, is reported through errorHandler
            // and returns early, so okHandler is not scheduled; the finally block still closes the
            // connection and the stream.
            e.printStackTrace();
            if (null != errorHandler) {
            	midlet.display.callSerially (errorHandler);
            }
            return;
        } finally {
            if (hc != null) {
                try {
                    hc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (null != okHandler) {
        	midlet.display.callSerially (okHandler);
        }
    }
}
