/*
 * Reads a text file from the user's home directory and lists the local print services, then
 * reports both to the hosting page through JavaScript. init builds one report from
 * processarFileLocal and processaImpressorasLocal, separated by a line of asterisks, passes it to
 * the page's respostaApplet function, shows it in a dialog and then calls fecharLeitura. If any
 * step throws, the exception message goes to erroApplet instead.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

/**
 * 
 * @status Applet para verificar se o arquivo de propriedades existe no diretorio do usuario e retorna as impressoras existentes local.
 */
public class JalisApplet extends Applet {

	private static final long serialVersionUID = 3271152221526873206L;
	/**
	 * Resolved against the user.home system property, so each OS user has their own copy.
	 */
	private static final String PROPERTIES_LOCAL_FILE = "fileApplet.txt";

	@Override
	public void init() {
		final JSObject window = JSObject.getWindow(this);

		// File and print service access run inside doPrivileged so they are checked against this
		// applet's own permissions rather than the calling page's.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {

				System.out.println("-------------------------------Applet web iniciado---------------------------------------");
				try {
					String resposta = processarFileLocal()+"\n\n";
					resposta +="*********************************\n\n";
					resposta+= processaImpressorasLocal()+"\n\n"; 
					
					window.call("respostaApplet", new Object[]{resposta});
				
					
					// The dialog is modal, so fecharLeitura is called only after the user
					// dismisses it.
					JOptionPane.showMessageDialog(getParent(), resposta);
					window.call("fecharLeitura", new Object[]{true});
					
					
										
				} catch (Exception e) {
					System.out.println(e.getMessage());
					// getMessage may be null, and erroApplet then receives null.
					window.call("erroApplet", new Object[]{e.getMessage()});
				} finally{
					System.out.println("-------------------------------applet web finalizado---------------------------------------");
				}
				return null;
			}

		});
	}
	
	private String  processaImpressorasLocal() {
		
		
		StringBuilder impressoras = new StringBuilder();
	
		// A set drops duplicate service names, and its iteration order need not match the lookup
		// order.
		Set <String> nomesImpressoras = new HashSet<String>();
		
		PrintService printServicePadrao = PrintServiceLookup.lookupDefaultPrintService();
		
		// With no default service the marker at the end is a bare "*".
		String printPadraoNome = "";
		
		if (printServicePadrao != null){
			printPadraoNome = printServicePadrao.getName();
		}	
		
	  
		   // Null flavor and attributes ask for every print service. With printers A and B and
		   // default B, the result is "Impressoras locais.\nA,\nB,\n*B", in either order.
		   PrintService[] printService = PrintServiceLookup.lookupPrintServices(null, null);
		   for(int i=0; i<printService.length; i++) {
			   
		        if( printService[i] != null ) {
		        String imp = printService[i].getName();
		        nomesImpressoras.add(imp);
		        }
		        
		      }
		   
		   
		   if (!nomesImpressoras.isEmpty()){
			  impressoras.append("Impressoras locais.\n");
		   }
		   for (String imp: nomesImpressoras){
				impressoras.append(imp+",\n");
			
		   }
		   // a impressora padrao vem marcada com "*" no final
		   impressoras.append("*").append(printPadraoNome);
		return impressoras.toString();
	}
	
	

	/**
	 * Verifica se o arquivo existe e retorna o seu conteudo.
	 */
	
	public String processarFileLocal() throws Exception {
		StringBuilder retorno = new StringBuilder();
		
		String userHome = System.getProperty("user.home") + File.separator;
		File properties = new File(userHome+PROPERTIES_LOCAL_FILE);
		
		// A missing file is reported as a message naming the directory instead of an exception.
		if ( properties != null && properties.exists() ) {
			
			FileReader file = new FileReader(properties);
			Map<Integer, String> linhasFile = new HashMap<Integer, String>();
			int linhaIndex = 0;
			BufferedReader in = new BufferedReader(file);
			while (in.ready()) {
				String linha = in.readLine();
				// Blank lines are skipped without taking an index, so "a", "", "b" yields "Linha
				// 0=a;Linha 1=b;".
				if (linha != null && !linha.isEmpty()) {
					linhasFile.put(linhaIndex++, linha);
				}
			}
			in.close();
			if(!linhasFile.isEmpty()){
				retorno.append("Conte\u00fado do arquivo local.\n");
			}
			for (Integer key : linhasFile.keySet()) {
				retorno.append("Linha ").append(key).append("=").append(linhasFile.get(key)).append(";");
			}
			
			return retorno.toString();
		} else {
			return "Arquivo "+PROPERTIES_LOCAL_FILE+" de propriedades n\u00e3o existe no diretorio "+userHome+".";
			
		}
		
	}
}
