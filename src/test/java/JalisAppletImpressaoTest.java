import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import netscape.javascript.JSObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Precisa das filas de stubs/impressoras.sh. */
public class JalisAppletImpressaoTest {

	private static final byte[] CUPOM = "\u001b@Cupom 123\n\u001dV\u0000".getBytes();

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private static File fila(String nome) {
		return new File("/tmp/impressoras", nome + ".prn");
	}

	/** Roda o applet como o Navegador, com o code base no servidor dado, e devolve as chamadas a pagina. */
	private List<String> imprimir(HttpServer servidor, String... parametros) throws Exception {
		try {
			Applet applet = Navegador.preparar("JalisAppletImpressao",
					"http://127.0.0.1:" + servidor.getAddress().getPort() + "/jalis/applet/", parametros);
			applet.init();
			return JSObject.getWindow(applet).chamadas;
		} finally {
			servidor.stop(0);
		}
	}

	/** Serve o documento pela servlet stand-in e confere que a fila recebeu exatamente os seus bytes. */
	private void conferirImpressao(byte[] documento, String impressora, String nomeFila) throws Exception {
		File arquivo = pasta.newFile();
		Files.write(arquivo.toPath(), documento);
		File fila = fila(nomeFila);
		long antes = fila.length();
		assertEquals(Arrays.asList("fecharImpessao[true]"), imprimir(ServletAppletImprimir.iniciar(0, arquivo), "impressoraImprimir=" + impressora));
		long limite = System.currentTimeMillis() + 20000;
		while (fila.length() < antes + documento.length && System.currentTimeMillis() < limite) {
			Thread.sleep(100);
		}
		byte[] recebido = Files.readAllBytes(fila.toPath());
		assertArrayEquals(documento, Arrays.copyOfRange(recebido, (int) antes, recebido.length));
	}

	/** Servlet de teste: guarda a consulta crua de cada pedido e responde com o relatorio dado. */
	private static HttpServer servlet(HashMap<Object, Object> relatorio, List<String> consultas) throws Exception {
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", troca -> {
			consultas.add(troca.getRequestURI().getRawQuery());
			troca.sendResponseHeaders(200, 0);
			ObjectOutputStream saida = new ObjectOutputStream(troca.getResponseBody());
			saida.writeObject(relatorio);
			saida.close();
		});
		servidor.start();
		return servidor;
	}

	@Test
	public void pdfVaiParaAFilaNomeada() throws Exception {
		PDDocument pdf = new PDDocument();
		pdf.addPage(new PDPage());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		pdf.save(bytes);
		pdf.close();
		conferirImpressao(bytes.toByteArray(), "Termica", "Termica");
	}

	@Test
	public void bytesTermicosChegamSemMudanca() throws Exception {
		conferirImpressao(CUPOM, "Termica", "Termica");
	}

	@Test
	public void impressoraDesconhecidaUsaAPadrao() throws Exception {
		conferirImpressao(CUPOM, "Inexistente", "Laser");
	}

	@Test
	public void classeForaDaListaNaoImprime() throws Exception {
		HashMap<Object, Object> relatorio = new HashMap<Object, Object>();
		relatorio.put("grafica", new Date());
		long termica = fila("Termica").length(), laser = fila("Laser").length();
		List<String> chamadas = imprimir(servlet(relatorio, new ArrayList<String>()), "impressoraImprimir=Termica");
		assertEquals("fecharImpessao[true]", chamadas.get(0));
		assertTrue(chamadas.get(1), chamadas.get(1).startsWith("erroApplet[java.io.InvalidClassException: java.util.Date;"));
		assertEquals(2, chamadas.size());
		Thread.sleep(1000);
		assertEquals(termica, fila("Termica").length());
		assertEquals(laser, fila("Laser").length());
	}

	/** O relatorio vazio nao imprime nada; so a consulta enviada a servlet interessa. */
	@Test
	public void nomeDaImpressoraVaiCodificadoOuFica() throws Exception {
		List<String> consultas = new ArrayList<String>();
		imprimir(servlet(new HashMap<Object, Object>(), consultas), "impressoraImprimir=Termica Nova & Cia");
		imprimir(servlet(new HashMap<Object, Object>(), consultas));
		assertEquals(Arrays.asList("tipoImprimir=Termica+Nova+%26+Cia", ""), consultas);
	}
}
