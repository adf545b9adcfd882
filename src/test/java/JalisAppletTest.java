/*
 * Runs the applet through Navegador with user.home pointed at a temporary folder, and checks what
 * the page receives and what its dialog shows. init() runs on its own thread because the dialog
 * blocks it. The helper waits for the dialog, checks the page received the same text, closes the
 * dialog, then checks the closing call and the printer listing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JalisAppletTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private List<String> chamadas;

	@Before
	public void usarHome() {
		// The rule has already created the folder when this runs, so the applet looks for
		// fileApplet.txt in an empty or prepared temporary home.
		System.setProperty("user.home", home.getRoot().getPath());
	}

	/** Prepara o applet como o Navegador e roda o init() numa thread, pois o dialogo bloqueia. */
	private Thread iniciar() throws Exception {
		Applet applet = Navegador.preparar("JalisApplet", "http://127.0.0.1/jalis/applet/");
		// The window is fetched before init() starts so that no page call is missed; getWindow
		// returns the same object for the same applet.
		chamadas = JSObject.getWindow(applet).chamadas;
		Thread thread = new Thread(applet::init);
		thread.start();
		return thread;
	}

	/** Espera o dialogo, confere que a pagina recebeu o mesmo texto, fecha o dialogo e devolve o texto. */
	private String fecharDialogo(Thread thread) throws Exception {
		JDialog dialogo = null;
		// Polls every 50 ms with no limit of its own; only the 30 s test timeout stops a dialog
		// that never appears.
		while (dialogo == null) {
			Thread.sleep(50);
			for (Window janela : Window.getWindows()) {
				if (janela instanceof JDialog && janela.isShowing()) {
					dialogo = (JDialog) janela;
				}
			}
		}
		String resposta = (String) ((JOptionPane) dialogo.getContentPane().getComponent(0)).getMessage();
		// While the dialog is open, respostaApplet must be the only call so far.
		assertEquals(Arrays.asList("respostaApplet[" + resposta + "]"), chamadas);
		SwingUtilities.invokeAndWait(dialogo::dispose);
		thread.join();
		// fecharLeitura comes only after the dialog is closed and init() has returned.
		assertEquals("fecharLeitura[true]", chamadas.get(1));
		assertTrue(resposta, resposta.matches("(?s).*Impressoras locais\\.\n.*Laser,\n.*\\*Laser\n\n"));
		assertTrue(resposta, resposta.contains("Termica,\n"));
		return resposta;
	}

	@Test(timeout = 30000)
	public void listaArquivoEImpressoras() throws Exception {
		// The blank line is skipped, so the content shows only Linha 0 and Linha 1.
		Files.write(new File(home.getRoot(), "fileApplet.txt").toPath(), "url=http://servidor\n\nporta=8080\n".getBytes("UTF-8"));
		String resposta = fecharDialogo(iniciar());
		assertTrue(resposta, resposta.startsWith("Conte\u00fado do arquivo local.\nLinha 0=url=http://servidor;Linha 1=porta=8080;\n\n"));
	}

	@Test(timeout = 30000)
	public void semArquivoAindaListaImpressoras() throws Exception {
		String resposta = fecharDialogo(iniciar());
		assertTrue(resposta, resposta.startsWith("Arquivo fileApplet.txt de propriedades n\u00e3o existe no diretorio " + home.getRoot() + File.separator + ".\n\n"));
	}

	@Test(timeout = 30000)
	public void falhaVaiParaErroAppletSemDialogo() throws Exception {
		// A folder with the file's name makes reading fail, so a single erroApplet call is
		// expected and no window may be showing.
		home.newFolder("fileApplet.txt");
		iniciar().join();
		assertEquals(1, chamadas.size());
		assertTrue(chamadas.get(0), chamadas.get(0).startsWith("erroApplet[") && chamadas.get(0).contains("fileApplet.txt"));
		for (Window janela : Window.getWindows()) {
			assertTrue(!janela.isShowing());
		}
	}
}
