/*
 * Stand-in da servlet de impressao da aplicacao web (servletAppletImprimir/imprimir), que nao esta neste repositorio:
 * ServletAppletImprimir <porta> <arquivo do documento>
 * Em 127.0.0.1, responde a todo caminho que termina em servletAppletImprimir/imprimir com um HashMap serializado:
 * "grafica" (true quando o arquivo e um PDF) e "objetoByte[]" (os bytes do arquivo, lido a cada requisicao).
 */
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ServletAppletImprimir {

	public static void main(String[] args) throws IOException {
		iniciar(Integer.parseInt(args[0]), new File(args[1]));
	}

	static HttpServer iniciar(int porta, final File documento) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		servidor.createContext("/", new HttpHandler() {
			public void handle(HttpExchange troca) throws IOException {
				System.out.println(troca.getRequestMethod() + " " + troca.getRequestURI());
				if (!troca.getRequestURI().getPath().endsWith("servletAppletImprimir/imprimir")) {
					troca.sendResponseHeaders(404, -1);
					troca.close();
					return;
				}
				byte[] bytes = Files.readAllBytes(documento.toPath());
				HashMap<Object, Object> relatorio = new HashMap<Object, Object>();
				relatorio.put("grafica", new String(bytes, "ISO-8859-1").startsWith("%PDF"));
				relatorio.put("objetoByte[]", bytes);
				troca.sendResponseHeaders(200, 0);
				ObjectOutputStream saida = new ObjectOutputStream(troca.getResponseBody());
				saida.writeObject(relatorio);
				saida.close();
			}
		});
		servidor.start();
		System.out.println("ServletAppletImprimir em http://127.0.0.1:" + servidor.getAddress().getPort() + "/");
		return servidor;
	}
}
