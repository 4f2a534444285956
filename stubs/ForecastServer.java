/*
 * Stand-in for the forecast picture server, which can't be reached here; for trying and testing
 * the MIDlet only. It listens on 127.0.0.1 at the port given as its one argument and answers
 * GET /<code>.GIF, also when asked as an HTTP proxy for http://<host>/<code>.GIF, with a GIF that
 * it draws for that code: the code's digits on a sky that fades from blue to white. Any other
 * request gets 404. Run it with: java stubs/ForecastServer.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class ForecastServer
{
    // Lit segments of each digit, bit 0 to 6 for segments a to g of a seven-segment display.
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    // x, y, width and height of segments a to g in a digit cell 20 wide and 36 high.
    private static final int[][] SEGMENTS =
    {
        {4, 0, 12, 4}, {16, 4, 4, 12}, {16, 20, 4, 12}, {4, 32, 12, 4},
        {0, 20, 4, 12}, {0, 4, 4, 12}, {4, 16, 12, 4}
    };

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ForecastServer::answer);
        server.start();
        System.out.println("Listening on 127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();

        if(!exchange.getRequestMethod().equals("GET") || !path.matches("/[0-9]+\\.GIF"))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        byte[] gif = draw(path.substring(1, path.length() - 4));
        exchange.getResponseHeaders().set("Content-Type", "image/gif");
        exchange.sendResponseHeaders(200, gif.length);
        exchange.getResponseBody().write(gif);
        exchange.close();
    }

    private static byte[] draw(String code) throws IOException
    {
        int width = 28 * code.length() + 12;
        int height = 80;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();

        for(int y = 0; y < height; y++)
        {
            int light = 255 * y / height;
            g.setColor(new Color(light, light, 255));
            g.fillRect(0, y, width, 1);
        }

        g.setColor(Color.BLACK);

        for(int i = 0; i < code.length(); i++)
        {
            int lit = DIGITS[code.charAt(i) - '0'];

            for(int s = 0; s < SEGMENTS.length; s++)
            {
                if((lit & (1 << s)) != 0)
                {
                    int[] r = SEGMENTS[s];
                    g.fillRect(10 + 28 * i + r[0], 22 + r[1], r[2], r[3]);
                }
            }
        }
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }
}
