/*
 * Stand-in do plug-in Java do navegador, a parte do hospedeiro e nada mais:
 * Navegador <classe do applet> <URL do code base> [nome=valor ...]
 * cria o applet, da a ele um AppletStub (code base, document base e os parametros da tag <applet>)
 * e chama init() e start(), como faz o navegador.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Navegador {

	public static void main(String[] args) throws Exception {
		String[] parametros = new String[args.length - 2];
		System.arraycopy(args, 2, parametros, 0, parametros.length);
		Applet applet = preparar(args[0], args[1], parametros);
		applet.init();
		applet.start();
	}

	/** Cria o applet e o liga ao seu AppletStub, antes do init(). */
	static Applet preparar(String classe, String codeBase, String... parametros) throws Exception {
		final URL base = new URL(codeBase);
		final Map<String, String> tag = new HashMap<String, String>();
		for (String parametro : parametros) {
			int igual = parametro.indexOf('=');
			tag.put(parametro.substring(0, igual), parametro.substring(igual + 1));
		}
		Applet applet = (Applet) Class.forName(classe).getDeclaredConstructor().newInstance();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return base;
			}

			public URL getCodeBase() {
				return base;
			}

			public String getParameter(String nome) {
				return tag.get(nome);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int largura, int altura) {
			}
		});
		return applet;
	}
}
