// Stand-in for the product's update server, which can't be had here. java stubs/ServidorAtualizacao.java <port> <folder>
// On 127.0.0.1: GET <prefix>versao answers the greatest subfolder of <folder>/<prefix>, "" if none, 404 if no folder;
// GET <prefix>download/<v>/<f> the file <folder>/<prefix><v>/<f>. <prefix>: "" or, for the web kind, "<account>/".
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorAtualizacao {
    public static void main(String[] args) throws Exception {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        servidor.createContext("/", troca -> {
            Matcher m = Pattern.compile("/((?:[^/]+/)?)(versao|download/([^/]+/[^/]+))").matcher(troca.getRequestURI().getPath());
            byte[] corpo = null;
            if (m.matches() && m.group(3) == null) {
                String[] versoes = new File(args[1], m.group(1)).list((pasta, nome) -> new File(pasta, nome).isDirectory());
                if (versoes != null) {
                    corpo = ("{\"versaoSistema\": \"" + Arrays.stream(versoes).max(String::compareTo).orElse("") + "\"}").getBytes();
                }
            } else if (m.matches() && Files.isRegularFile(Path.of(args[1], m.group(1), m.group(3)))) {
                corpo = Files.readAllBytes(Path.of(args[1], m.group(1), m.group(3)));
            }
            troca.sendResponseHeaders(corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length);
            if (corpo != null) {
                troca.getResponseBody().write(corpo);
            }
            troca.close();
        });
        servidor.start();
    }
}
