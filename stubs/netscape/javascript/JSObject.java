/*
 * Stand-in da janela da pagina do navegador (o JSObject do plug-in Java), que nenhum registro serve.
 * Cada chamada representa a funcao JavaScript da pagina com aquele nome: imprime uma linha com o nome
 * e os argumentos, e fica guardada em "chamadas" para que um teste possa le-la.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class JSObject {

	private static final Map<Applet, JSObject> JANELAS = new WeakHashMap<Applet, JSObject>();

	public final List<String> chamadas = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized JSObject getWindow(Applet applet) {
		JSObject janela = JANELAS.get(applet);
		if (janela == null) {
			janela = new JSObject();
			JANELAS.put(applet, janela);
		}
		return janela;
	}

	public Object call(String funcao, Object[] argumentos) {
		String chamada = funcao + Arrays.toString(argumentos);
		System.out.println(chamada);
		chamadas.add(chamada);
		return null;
	}
}
