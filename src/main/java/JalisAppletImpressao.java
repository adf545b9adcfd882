/*
 * Fetches a serialized report map from a servlet under the applet's code base and prints its bytes
 * on a local printer. init reads the impressoraImprimir parameter and calls print under
 * doPrivileged. print picks the named service among those supporting Printable, falling back to
 * the default, loads the map through getRelatorioPrint and branches on its "grafica" entry. On
 * Linux the bytes go to the service as an autosensed stream. On other systems they are loaded as a
 * PDF with PDFBox and printed silently. When the entry is not true, the raw bytes go to the
 * service as a byte array.
 */
import java.applet.Applet;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import netscape.javascript.JSObject;

import org.apache.pdfbox.pdmodel.PDDocument;

public class JalisAppletImpressao extends Applet {

	/**
	 * Set in init and read by print to choose the service.
	 */
	private String printer_name;


	private static final long serialVersionUID = -328923484849423688L;

	/**
	 * Class names the report deserializer accepts; "[B" is the JVM name of byte[]. Number is
	 * listed because Integer and Long descriptors carry it as their serializable superclass.
	 */
	private static final Set<String> CLASSES_RELATORIO = new HashSet<String>(Arrays.asList(
			"java.util.HashMap", "java.lang.String", "java.lang.Boolean", "[B",
			"java.lang.Number", "java.lang.Integer", "java.lang.Long"));

	public void init() {
		final JSObject window = JSObject.getWindow(this);

		printer_name  = getParameter("impressoraImprimir");

		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {
					print();
				}  catch (Exception e) {
					// Passes the exception object itself to the page, not its message.
					window.call("erroApplet", new Object[]{e});
					e.printStackTrace();
				} 
				return null;
			}
		});
	}

	/**
	 * Imprimir
	 * 
	 * @throws Exception 
	 *             Erro
	 */
	public void print() throws Exception {
		 final JSObject window = JSObject.getWindow(this);
		
		try
	    {	
			 PrintService printServiceImprimir = null;
			 // Only services supporting the Printable flavor are searched, so a named printer
			 // without that flavor is not matched and the default is used.
			 PrintService[] printServices =  PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
			 
			 if (printer_name != null){
				
				 
				 for (PrintService printService  : printServices) {
					    // Exact, case-sensitive match; the first service with that name wins.
					    if (printService.getName().equals(printer_name)) {
					        printServiceImprimir = printService;
					        break;
					    }
					}
			 }
			
			if (printServiceImprimir == null){
				printServiceImprimir = PrintServiceLookup.lookupDefaultPrintService();
			}
			HashMap<Object, Object> hashMap = getRelatorioPrint();
			// The entry's text is parsed case-insensitively, so "true" or "TRUE" selects the
			// graphic path and any other text selects the byte-array path.
			Boolean grafica = new Boolean(hashMap.get("grafica").toString());
			
			if (hashMap != null) {
				System.out.println("------------------------imprimindo impress\u00e3o--------------------------------------------");
				if(grafica){
					
					//se for linux, envia o PDF direto para o servico de impressao.
					if (isLinux()) {
						System.out.println("------------------------imprimindo em linux inicio--------------------------------------------");
						// The "objetoByte[]" entry holds the document bytes used by all three
						// printing paths.
						ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) hashMap.get("objetoByte[]"));
						PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
						DocAttributeSet das = new HashDocAttributeSet();
						// AUTOSENSE leaves the format detection to the print service.
						DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
						DocPrintJob job = printServiceImprimir.createPrintJob();
						Doc doc = new SimpleDoc(bais, flavor, das);
						job.print(doc, pras);
						System.out.println("------------------------imprimindo em linux FIM--------------------------------------------");
					
					} else {
						//se for windows.
						System.out.println("------------------------imprimindo em windows inicio--------------------------------------------");
						//Cria um job de impressão usando a PrinterJob
						PrinterJob job = PrinterJob.getPrinterJob();
						//seta a impressora
						job.setPrintService(printServiceImprimir);
						// The bytes must form a PDF here; anything else makes load throw before a
						// job starts.
						PDDocument doc = PDDocument.load(new ByteArrayInputStream((byte[]) hashMap.get("objetoByte[]")));
						//imprime e libera o documento carregado
						try {
							doc.silentPrint(job);
						} finally {
							// Closing in finally releases the loaded document even when printing
							// fails.
							doc.close();
						}
						System.out.println("------------------------imprimindo em windows FIM--------------------------------------------");
					}
				}else{
					System.out.println("------------------------imprimindo em impressora termica--------------------------------------------");
					// No document or request attributes are given, so the service's defaults
					// apply.
					Doc docTmp = new SimpleDoc(hashMap.get("objetoByte[]"), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
					printServiceImprimir.createPrintJob().print(docTmp, null);
					System.out.println("------------------------fim imprimindo em impressora termica--------------------------------------------");
				}
				System.out.println("------------------------impress\u00e3o realizada com sucesso--------------------------------------------");
			}
		 }finally{
				// Runs on success and failure alike, so the page is told to close before init
				// reports any propagated exception to erroApplet.
				window.call("fecharImpessao", new Object[]{true});
			}	
	}
	
	private boolean isLinux() {
        // Matches any os.name containing "linux" in any case; every other system, macOS included,
        // takes the PDFBox path.
        String os = System.getProperty("os.name").toLowerCase();
        return os.indexOf("linux") > -1;
    }
	
	private HashMap<Object, Object> getRelatorioPrint() throws Exception {
		HashMap<Object, Object> hashMapRetorno = new HashMap<Object, Object>();
		  // Read again into a local that shadows the field, with the same value init stored.
		  String printer_name  = getParameter("impressoraImprimir");
		HttpURLConnection httpURLConnection = null;
		StringBuilder pathParam = new StringBuilder();
		// Relative path appended to the code base, so a code base ending "/app/" and printer "HP
		// 1" give "/app/servletAppletImprimir/imprimir?tipoImprimir=HP+1".
		pathParam.append("servletAppletImprimir/imprimir?");
		// The requested printer name, when given, is sent URL-encoded to the servlet as
		// "tipoImprimir", and the URL is resolved against the applet's code base.
		if (printer_name != null) {
			pathParam.append("tipoImprimir=").append(URLEncoder.encode(printer_name, "UTF-8"));
		}
		String urlConexao = this.getCodeBase()+ pathParam.toString();
		 System.out.println("------------------------------Url da servlet de impress\u00e3o ------------------------------->"+urlConexao);
		try {
			URL url = new URL(urlConexao);
			
			httpURLConnection = (HttpURLConnection) url.openConnection();
			// Enabling output and opening the output stream makes the connection send a POST with
			// an empty body.
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			httpURLConnection.connect();
			OutputStream outputStream = httpURLConnection.getOutputStream();
			outputStream.flush();
		
			BufferedInputStream bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());
			ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Called for every class descriptor in the stream, so a nested object of any
					// unlisted class aborts reading with InvalidClassException.
					if (!CLASSES_RELATORIO.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "classe nao permitida no relatorio");
					}
					return super.resolveClass(desc);
				}
			};
			
			// The cast is unchecked; a top-level object that is not a HashMap throws
			// ClassCastException here.
			hashMapRetorno = (HashMap<Object, Object>) objectInputStream.readObject();
		
		} finally {
			if (httpURLConnection != null) {
				// Disconnect runs even when reading or deserializing fails.
				httpURLConnection.disconnect();
			}
		}
		return hashMapRetorno;

	}
	
}
