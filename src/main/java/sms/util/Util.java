/*
 * Static helpers for an SWT desktop client. At class load it reads conf/version.properties once
 * and then serves the version fields. It builds date and time strings, rewrites text files in
 * place line by line (renaming tags, inserting or removing a sent mark), encodes reference numbers
 * into file names and decodes them back, checks RUT check digits, appends daily logs and writes
 * XML documents. Nearly every path is resolved against getPATH(), which recomputes the working
 * directory and stores it in the shared PATH field. Most methods catch their own exceptions and
 * print the stack trace, so callers get null, 0, a default value or no file instead of an
 * exception.
 */
package sms.util;

import emisor.schema.ObjectFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;

import sms.soap.util.Documento;

public class Util {

	private static String PATH;
	/**
	 * Filled during class initialization. If cargarVersion throws, the first use of Util fails
	 * with ExceptionInInitializerError and the class cannot be used for the rest of the run.
	 */
	private static final Properties VERSION = cargarVersion();
	/**
	 * Fallback suffix returned by getTpVersion when the estado is neither T nor B.
	 */
	private static String tpVersion = " ";

	private static String serviceName = "/S2mcWS/S2mcService.jws";
	private static String uri = "urn:aduana:Documentos";
	
	/**
	 * Reads conf/version.properties under the working directory as UTF-8. It returns the
	 * properties only when all five version keys are present and not blank.
	 */
	private static Properties cargarVersion()
	{
		Properties properties = new Properties();
		FileInputStream input = null;
		InputStreamReader reader = null;
		
		try {
			File archivo = new File(getPATH() + File.separator + "conf" + File.separator + "version.properties"); 
			input = new FileInputStream(archivo);
			reader = new InputStreamReader(input, "UTF-8");
			// Loading through a Reader decodes values as UTF-8 instead of the ISO-8859-1 that
			// load(InputStream) assumes.
			properties.load(reader);
			
			String[] nombres = {
					"version.nivel", 
					"version.modificacion",
					"version.correccion", 
					"version.fecha", 
					"version.estado" 
					};
			
			for (int i = 0; i < nombres.length; i++) {
				String valor = properties.getProperty(nombres[i]);
				// A key that holds only whitespace counts as missing, just like an absent key.
				if(valor == null || valor.trim().length() == 0) {
					throw new IllegalStateException("Falta la propiedad obligatoria: " + nombres[i]);
				}
			}
			
			return properties;
		} catch (Exception e) {
			// Every failure is wrapped here, including the IllegalStateException for a missing
			// key, so the message always names the file and keeps the original exception as its
			// cause.
			throw new IllegalStateException("No se pudo cargar conf/version.properties", e);
		} finally {
			try {
				// Closing the reader also closes the stream it wraps, so the stream is closed
				// directly only when the reader was never created.
				if (reader != null) {
					reader.close();
				} else if (input != null) {
					input.close();
				}
			} catch (Exception ignored) {
			}	
		}
	}
	
	/**
	 * Metodo que devuelve el PATH en el sistema de donde es ejecutada la
	 * aplicacion
	 * 
	 * @return String PATH
	 **/
	public static String getPATH() {
		// Resolves "." to its canonical path on every call and caches it in PATH. If resolution
		// fails, the previous value is returned, or null if it never succeeded.
		try {
			PATH = new File(".").getCanonicalPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return PATH;
	}

	/**
	 * Metodo que devuelve el separador de directorios que ocupa el SO donde es
	 * ejecutada la aplicacion
	 * 
	 * @return String separador de directorios
	 **/
	public static String getSEPARADOR() {
		return File.separator;
	}

	/**
	 * Metodo que devuelve el número de corrección de la version.
	 * 
	 * @return String numero de corrección
	 **/
	public static String getCorr() {
		return  VERSION.getProperty("version.correccion");
	}

	/**
	 * Metodo que devuelve el número de modificación de la version.
	 * 
	 * @return String numero de modificación
	 **/
	public static String getMod() {
		return VERSION.getProperty("version.modificacion");
	}

	/**
	 * Metodo que devuelve el número de nivel de la version.
	 * 
	 * @return String numero de nivel
	 **/
	public static String getNivel() {
		return VERSION.getProperty("version.nivel");
	}

	/**
	 * Metodo que devuelve el nombre del servicio
	 * 
	 * @return String Parametro
	 **/
	public static String getServiceName() {
		return serviceName;
	}

	/**
	 * Metodo que devuelve la uri del servicio
	 * 
	 * @return String Parametro
	 **/
	public static String getUri() {
		return uri;
	}
	
	/**
	 * Maps estado T to " (Test) " and B to " (Beta) ", and anything else to tpVersion. The padding
	 * lets the result be appended straight to a version label.
	 */
	public static String getTpVersion() {
		if("T".equals(getEstado()))
			return " (Test) ";
		else if("B".equals(getEstado()))
			return " (Beta) ";
		else return tpVersion;
	}

	public static String getEstado() {
        return VERSION.getProperty("version.estado");
    }
	
	/**
	 * Reverses a three-part dash-separated date so a year-month-day value reads day first: "A-B-C"
	 * becomes "C-B-A". Any other shape is returned unchanged. fecha cannot be null because
	 * cargarVersion rejects a missing key.
	 */
	public static String getFcVersion() {
        String fecha = VERSION.getProperty("version.fecha");
        String[] partes = fecha.split("-");
        if(partes.length == 3)
        	
        	return partes[2] + "-" + partes[1] + "-" + partes[0];
        
        return fecha;
    }
	
	/**
	 * Metodo que devuelve una lista a partir de un archivo de nombres, de tipo
	 * String[]
	 * 
	 * @return String[] Lista de descripcion (o nombres) que se deben cargar en
	 *         el COMBO
	 **/
	public static String[] getListado(String file) {
		Vector vct = new Vector();
		String listado[] = null;

		BufferedReader entrada = null;
		String texto = new String();
		String s = new String();
		try {
			FileReader fr = new FileReader(getPATH() + "/src/maritimo/util/properties/" + file);
			entrada = new BufferedReader(fr);

			while ((s = entrada.readLine()) != null) {
				// Each line ends with ';', as in getSelected, so a line break also separates entries.
				texto = texto + s + ";";
			}
			entrada.close();
			// StringTokenizer skips empty tokens, so ";;" or a trailing ';' adds no empty entries.
			StringTokenizer st = new StringTokenizer(texto, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				vct.add(token);
			}

			listado = new String[vct.size()];
			for (int i = 0; i < vct.size(); i++) {
				listado[i] = (String) vct.get(i);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return listado;
	}

	/**
	 * Returns " H:MM" for the current clock time. With min == 1 the time is moved back five
	 * minutes; any other min leaves it as is. The hour is not zero-padded, but the minutes always
	 * have two digits.
	 */
	public static String getActualTime(int min) {
		// Se crea una instancia de la clase Calendar
		Calendar cal = Calendar.getInstance();
		// Se obtiene la hora actual
		int hora = cal.get(Calendar.HOUR_OF_DAY);
		// Se obtienen los minutos actuales
		int m = cal.get(Calendar.MINUTE);
		if (min == 1) {
			// Example: at 14:17, m becomes 12, giving " 14:12". At 14:03 the hour drops to 13 and
			// the switch below sets the minutes.
			if (m >= 5) {
				m = (m - 5);
			} else {
				hora = (hora + 23) % 24;
				// For m from 0 to 4 this sets m to m + 55, so 14:03 becomes " 13:58" and 0:03
				// becomes " 23:58".
				switch (m) {
				case 0:
					m = 55;
					break;
				case 1:
					m = 56;
					break;
				case 2:
					m = 57;
					break;
				case 3:
					m = 58;
					break;
				case 4:
					m = 59;
					break;
				}
			}
		}
		String minutos = String.valueOf(m);
		if (minutos.length() == 1) {
			minutos = "0" + minutos;
		}

		String time = " " + hora + ":" + minutos;

		// Se devuelve la hora actual
		return time;
	}

	/**
	 * Formats the day of c as dd-MM-yyyy and picks a suffix by tpHora: 1 adds the current clock
	 * time (not the time stored in c), 2 adds "23:59", 3 adds nothing, and 4 adds the clock time
	 * minus five minutes. Any other tpHora gives "".
	 */
	public static String getDate(int tpHora, Calendar c) {
		int d = c.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so one is added. March (2) becomes 3 and is then padded to
		// "03".
		int m = c.get(Calendar.MONTH) + 1;
		int anno = c.get(Calendar.YEAR);

		String dia = String.valueOf(d);
		String mes = String.valueOf(m);

		if (dia.length() == 1) {
			dia = "0" + dia;
		}
		if (mes.length() == 1) {
			mes = "0" + mes;
		}
		String fc = "";
		switch (tpHora) {
		case 1:
			// getActualTime already starts with the space between the date and the time.
			fc = dia + "-" + mes + "-" + anno + getActualTime(0);
			break;
		case 2:
			fc = dia + "-" + mes + "-" + anno + " " + "23:59";
			break;
		case 3:
			fc = dia + "-" + mes + "-" + anno;
			break;
		case 4:
			fc = dia + "-" + mes + "-" + anno + getActualTime(1);
			break;
		}

		return fc;
	}

	/**
	 * Writes a GA document with tipo-accion N to mensajes/SNA-GA-2.0-<nroRef>.xml under the
	 * working directory, replacing any earlier file with that name. Values are inserted as given,
	 * so the caller must pass text that is already valid XML content.
	 */
	public static void envioAnulacionGA(String nroRef, String idDocServ, String contenido) {

		BufferedWriter bw = null;
		PrintWriter salida = null;

		try {
			bw = new BufferedWriter(new FileWriter(getPATH() + "/mensajes/SNA-GA-2.0-" + nroRef + ".xml"));
			salida = new PrintWriter(bw);

			salida.println("<?xml version='1.0' encoding='ISO-8859-1' ?>");
			salida.println("<Documento tipo='GA' version='2.0'>");
			salida.println("<tipo-accion>N</tipo-accion>");
			salida.println("<id-documento-servidor>" + idDocServ + "</id-documento-servidor>");
			salida.println("<numero-referencia>" + nroRef + "</numero-referencia>");
			// An empty contenido leaves out the contenido element entirely.
			if (!contenido.equals("")) {
				salida.println("<contenido>" + contenido + "</contenido>");
			}
			salida.println("</Documento>");

			salida.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Same layout as envioAnulacionGA, but for the MFTOA document type and the
	 * SNA-MFTOA-2.0-<nroRef>.xml file name.
	 */
	public static void envioAnulacionMA(String nroRef, String idDocServ, String contenido) {

		BufferedWriter bw = null;
		PrintWriter salida = null;

		try {
			bw = new BufferedWriter(new FileWriter(getPATH() + "/mensajes/SNA-MFTOA-2.0-" + nroRef + ".xml"));
			salida = new PrintWriter(bw);

			salida.println("<?xml version='1.0' encoding='ISO-8859-1' ?>");
			salida.println("<Documento tipo='MFTOA' version='2.0'>");
			salida.println("<tipo-accion>N</tipo-accion>");
			salida.println("<id-documento-servidor>" + idDocServ + "</id-documento-servidor>");
			salida.println("<numero-referencia>" + nroRef + "</numero-referencia>");
			if (!contenido.equals("")) {
				salida.println("<contenido>" + contenido + "</contenido>");
			}
			salida.println("</Documento>");

			salida.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies fileOriginal to fileCopia line by line. A missing source is reported on the console,
	 * and other I/O errors are ignored.
	 */
	public static void newFile(String fileOriginal, String fileCopia) {
		BufferedReader entrada = null;
		String texto = new String();
		String s = new String();

		BufferedWriter bw = null;
		PrintWriter salida = null;

		try {

			FileReader fr = new FileReader(fileOriginal);
			entrada = new BufferedReader(fr);

			while ((s = entrada.readLine()) != null) {
				texto = texto + s + "\n";
			}
			entrada.close();
			// Splitting on "\n" drops empty tokens, so blank lines of the original do not appear
			// in the copy.
			StringTokenizer st = new StringTokenizer(texto, "\n");

			bw = new BufferedWriter(new FileWriter(fileCopia));
			salida = new PrintWriter(bw);

			while (st.hasMoreTokens()) {
				salida.println(st.nextToken());
			}
			salida.close();
		} catch (FileNotFoundException fnfex) {
			System.out.println("Archivo no encontrado (newFile): " + fnfex);
		} catch (IOException ioex) {
		}
	}

	/**
	 * Deletes the file if it exists, running System.gc() first. The boolean from delete() is
	 * ignored, so a file that cannot be removed stays without any report.
	 */
	public static void deleteFile(String file) {

		try {
			if (new File(file).exists()) {
				System.gc();
				new File(file).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the direct entries of a directory under the working directory. Subdirectories are
	 * removed only if they are already empty, because File.delete does not recurse.
	 */
	public static void cleanDir(String nmDir) {
		try {
			// Obtiene referencia a files existentes en el directorio
			File dir = new File(getPATH() + "/" + nmDir);
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					System.gc();
					files[i].delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as cleanDir, then removes the directory itself. That last step fails without a report
	 * if any entry could not be deleted.
	 */
	public static void cleanAndDeleteDir(String nmDir) {
		try {
			// Obtiene referencia a files existentes en el directorio
			File dir = new File(getPATH() + "/" + nmDir);
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					System.gc();
					files[i].delete();
				}
			}
			// Ahora el directorio vacio
			dir.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Valida un RUT (con o sin puntos y guion) segun su digito verificador.
	 * 
	 * @param tpId RUT a validar
	 * @return true si el digito verificador es correcto
	 */
	public static boolean isRutValido(String tpId) {

		// Each pass removes the first '.' and then the first '-' until neither is left, so
		// "12.345.678-5" becomes "123456785".
		while (tpId.indexOf(".") != -1 || tpId.indexOf("-") != -1) {

			if (tpId.indexOf(".") != -1) {
				String inicio = tpId.substring(0, tpId.indexOf("."));
				String fin = tpId.substring(tpId.indexOf(".") + 1, tpId.length());
				tpId = inicio + fin;
			}

			if (tpId.indexOf("-") != -1) {
				String inicio = tpId.substring(0, tpId.indexOf("-"));
				String fin = tpId.substring(tpId.indexOf("-") + 1, tpId.length());
				tpId = inicio + fin;
			}
		}

		String rut = new String();
		String dv = new String();
		int largo = tpId.length();

		// At least two characters are needed: one for the body and one for the check digit.
		if (largo < 2) {
			return false;
		}
		if (largo > 2) {
			rut = tpId.substring(0, largo - 1);
		} else {
			rut = String.valueOf(tpId.charAt(0));
		}
		dv = String.valueOf(tpId.charAt(largo - 1));
		// The check digit must be 0-9, k or K. Non-digit characters in the body make parseInt
		// throw NumberFormatException, which reaches the caller.
		if (validaDV(dv)) {
			String dvr = "0";
			int suma = 0;
			int mul = 2;
			// This is a modulo-11 sum with weights 2 through 7 cycling from the rightmost digit.
			// For body 12345678: 8*2+7*3+6*4+5*5+4*6+3*7+2*2+1*3 = 138, 138 % 11 = 6, and 11 - 6 =
			// 5, so "12.345.678-5" is valid.
			for (int i = rut.length() - 1; i >= 0; i--) {
				suma = suma + Integer.parseInt(String.valueOf(rut.charAt(i))) * mul;
				if (mul == 7) {
					mul = 2;
				} else {
					mul++;
				}
			}
			int res = suma % 11;
			// A remainder of 1 would give 10, which is written as k. A remainder of 0 gives 0
			// instead of 11.
			if (res == 1) {
				dvr = "k";
			} else if (res == 0) {
				dvr = "0";
			} else {
				int dvi = 11 - res;
				dvr = dvi + "";
			}
			// The given digit is lowercased, so both K and k match a computed "k".
			if (!dvr.equals(dv.toLowerCase())) {
				return false;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Accepts only a single digit or k/K. Any longer string fails every equality test and is
	 * rejected.
	 */
	private static boolean validaDV(String dv) {

		if (!dv.equals("0") && !dv.equals("1") && !dv.equals("2") && !dv.equals("3") && !dv.equals("4")
				&& !dv.equals("5") && !dv.equals("6") && !dv.equals("7") && !dv.equals("8") && !dv.equals("9")
				&& !dv.equals("k") && !dv.equals("K"))
			return false;

		return true;
	}

	/**
	 * Replaces only the first '-' of the reference with ".(45).", using the same ".(code)." form
	 * as transformaNumeroRefANombreArchivo, so transformaNombreArchivoANumeroRef turns it back
	 * into the character with that code. Without a '-' the input is returned unchanged.
	 */
	public static String getNmDoc(String nrRef) {
		String nmGuia = "";
		if (nrRef.indexOf("-") != -1) {
			nmGuia = nrRef.substring(0, nrRef.indexOf("-")) + ".(45)."
					+ nrRef.substring(nrRef.indexOf("-") + 1, nrRef.length());
		} else {
			nmGuia = nrRef;
		}
		return nmGuia;
	}

	/**
	 * Transforma el formato de número de referencia A el formato correcto de nombre de archivo para windows<br/>
	 * por ejemplo: " => .(34).
	 * @param numeroRef numero de referencia
	 * @return String nombre archivo
	 */
	public static String transformaNumeroRefANombreArchivo (String numeroRef) {
		// Replaces each character listed in conv with ".(" + its decimal code + ")." so the result
		// can be used as a file name, for example a"b becomes a.(34).b.
		StringBuffer ret = new StringBuffer("");
		
		for (int i=0; i<numeroRef.length(); i++) {
			char c = numeroRef.charAt(i);
			boolean convertido = false;
			for (int j=0; j<conv.length; j++) {
				if (c == conv[j]) {
					convertido = true;
					String conversion = ".(" + ((int)c) + ").";
					ret.append(conversion);
					break;
				}
			}
			if (!convertido) {
				ret.append(c);
			}
		}
		return ret.toString();
	}

	/**
	 * Transforma el formato de nombre de archivo para windows a formato de número de referencia<br/>
	 * por ejemplo: .(34). => "
	 * @param nombreArchivo nombre archivo
	 * @return String número de referencia
	 */
	public static String transformaNombreArchivoANumeroRef (String nombreArchivo) {
		// Reverses transformaNumeroRefANombreArchivo. Text between markers is copied as is, and
		// each ".(N)." becomes the character with code N, so a.(34).b gives back a"b. A
		// non-numeric code makes it return the text "NOMBRE DE ARCHIVO INVALIDO" instead of a
		// reference.
		StringBuffer ret = new StringBuffer("");
		int p, i = 0;
		for (p=nombreArchivo.indexOf(".("); p>=0; p=nombreArchivo.indexOf(".(", i)) {
			ret.append(nombreArchivo.substring(i, p));
			int p2 = nombreArchivo.indexOf(").", p);
			if (p2 > 0) {
				// Moving i past ")." makes the next search and the final tail copy resume after
				// the encoded character.
				i = p2 + 2;
				String stCod = nombreArchivo.substring(p+2, p2);
				try {
					int cod = Integer.parseInt(stCod);
					char c = (char)cod;
					ret.append(c);
				} catch (Exception E) {
					E.printStackTrace();
					return "NOMBRE DE ARCHIVO INVALIDO";
				}
			} else {
				// A ".(" with no ")." after it is copied as is, with the rest of the name.
				i = p;
				break;
			}
		}
		// Appends whatever follows the last marker. With no ".(" in the input, the whole input is
		// returned unchanged.
		ret.append(nombreArchivo.substring(i));
		return ret.toString();
	}

	/**
	 * Transforma un código de caracter ASCII al caracter correspondiente en formato String
	 * @param num Código caracter ASCII
	 * @return String Caracter en formato String
	 */
	public static String transformaACaracter (int num) {
		// Maps a character code back to the matching character from conv. Only codes of characters
		// listed in conv are matched.
		Character caracter = null;
		for (int j=0; j<conv.length; j++) {
			if (num == conv[j]) {
				caracter = Character.valueOf(conv[j]);
			}
		}
		return caracter.toString();
	}
	/**
	 * Characters that the file-name encoding replaces with ".(code).". It is shared by the encode
	 * method and transformaACaracter.
	 */
	private static char[] conv = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};

	/**
	 * Rewrites file in place, renaming oldTag to newTag on lines that hold an opening or closing
	 * tag. The whole file is read before the FileWriter truncates it, and blank lines are dropped.
	 */
	public static void setNuevoTag(String oldTag, String newTag, String file) {
		BufferedReader entrada = null;
		BufferedWriter bw = null;
		PrintWriter newFile = null;
		String texto = new String();
		String s = new String();

		// Records how far the method got, so the file-not-found message shows the step that
		// failed.
		String line = "0";
		try {

			line = "1";
			FileReader fr = new FileReader(file);
			line = "2";
			entrada = new BufferedReader(fr);
			line = "3";
			while ((s = entrada.readLine()) != null) {
				texto = texto + s + "\n";
			}
			entrada.close();
			line = "4";
			StringTokenizer st = new StringTokenizer(texto, "\n");

			line = "5";
			bw = new BufferedWriter(new FileWriter(file));
			line = "6";
			newFile = new PrintWriter(bw);
			line = "7";

			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.indexOf("<" + oldTag + ">") != -1) {
					// Everything from the first '<' onward is replaced, so the line should hold
					// only the tag. With oldTag foo and newTag bar, "  <foo>" becomes "  <bar>"
					// and keeps its indentation.
					token = token.substring(0, token.indexOf("<")) + "<" + newTag + ">";
				}
				if (token.indexOf("</" + oldTag + ">") != -1) {
					token = token.substring(0, token.indexOf("<")) + "</" + newTag + ">";
				}

				newFile.println(token);
			}

		} catch (FileNotFoundException fnfex) {
			System.out.println("Archivo no encontrado (setNuevoTag line[" + line + "]): " + fnfex);
		} catch (IOException ioex) {
		} finally {
			// Flushing and closing here writes the rewritten content whenever the writer was
			// opened.
			if (newFile != null) {
				newFile.flush();
				newFile.close();
			}
		}
	}

	/**
	 * Rewrites the file in place with the same lines, minus blank ones, each ended by the platform
	 * line separator that println uses.
	 */
	public static void reBuildFile(String file) {
		BufferedReader entrada = null;
		BufferedWriter bw = null;
		PrintWriter newFile = null;
		String texto = new String();
		String s = new String();

		try {

			FileReader fr = new FileReader(file);
			entrada = new BufferedReader(fr);

			while ((s = entrada.readLine()) != null) {
				texto = texto + s + "\n";
			}
			entrada.close();

			StringTokenizer st = new StringTokenizer(texto, "\n");

			bw = new BufferedWriter(new FileWriter(file));
			newFile = new PrintWriter(bw);

			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				newFile.println(token);
			}
			newFile.flush();
			newFile.close();
		} catch (FileNotFoundException fnfex) {
			System.out.println("Archivo no encontrado: " + fnfex);
		} catch (IOException ioex) {
		}

	}

	public static int getSelected(String selected, String nmPropertie) {
		int select = 0;
		BufferedReader entrada = null;
		String texto = new String();
		String s = new String();
		try {

			FileReader fr = new FileReader(getPATH() + "/src/maritimo/util/properties/" + nmPropertie);
			entrada = new BufferedReader(fr);

			while ((s = entrada.readLine()) != null) {
				// A line break also separates entries here because each line is followed by ';'.
				texto = texto + s + ";";
			}
			entrada.close();
			StringTokenizer st = new StringTokenizer(texto, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.equals(selected)) {
					break;
				}
				select++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return select;
	}

	
	/**
	 * Metodo que marca en un archivo que el documento fue enviado, se agrega una
	 * linea con la marca señalada despues de la cuarta linea
	 * 
	 * @param file
	 * @param marca
	 */
	public static void marcaDocEnviado(String file, String marca) {
		// Rewrites file in place and inserts marca as a new line after its fourth non-blank line.
		// A file with fewer than four non-blank lines gets no mark.
		BufferedReader entrada = null;
		BufferedWriter bw = null;
		PrintWriter newFile = null;
		String texto = new String();
		String s = new String();
		try {

			FileReader fr = new FileReader(file);
			entrada = new BufferedReader(fr);

			while ((s = entrada.readLine()) != null) {
				texto = texto + s + "\n";
			}
			entrada.close();

			StringTokenizer st = new StringTokenizer(texto, "\n");

			bw = new BufferedWriter(new FileWriter(file));
			newFile = new PrintWriter(bw);
			int cont = 0;

			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				newFile.println(token);
				// cont counts tokens, that is non-blank lines, so blank lines are dropped and do
				// not shift where the mark goes.
				if (cont == 3) {
					newFile.println(marca);
				}

				cont++;
			}

			newFile.close();
		} catch (FileNotFoundException fnfex) {
			System.out.println("Archivo no encontrado: " + fnfex);
		} catch (IOException ioex) {
		}
	}

	/**
	 * Metodo que elimina la marca de enviado en un archivo que el documento fue
	 * enviado con anterioridad
	 * 
	 * @param file
	 * @param marca
	 */
	public static boolean deleteMarcaDocEnviado(String file, String marca) {
		// Rewrites file in place without any line that contains marca as a substring. Returns true
		// if at least one line was removed and false otherwise, including when the file is
		// missing.
		BufferedReader entrada = null;
		BufferedWriter bw = null;
		PrintWriter newFile = null;
		String texto = new String();
		String s = new String();
		boolean conMarca = false;

		try {
			FileReader fr = new FileReader(file);
			entrada = new BufferedReader(fr);
			while ((s = entrada.readLine()) != null) {
				// Lines are rejoined with line breaks and split on them, so blank lines are
				// dropped.
				texto = texto + s + "\n";
			}
			entrada.close();
			StringTokenizer st = new StringTokenizer(texto, "\n");
			bw = new BufferedWriter(new FileWriter(file));
			newFile = new PrintWriter(bw);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.indexOf(marca) == -1) {
					newFile.println(token);
				} else {
					conMarca = true;
				}
			}
			newFile.close();
		} catch (FileNotFoundException fnfex) {
			System.out.println("Archivo no encontrado: " + fnfex);
		} catch (IOException ioex) {
		}
		return conMarca;
	}
    
	/**
	 * Metodo que crea un Log diario, donde se guardaran los mensajes recibidos
	 * 
	 * @param msg
	 */
    public static void creaLog(String msg) {
        // Appends msg to log/smsLog-ddMMyyyy.log under the working directory, creating the folder
        // and the day's file when needed, so each day gets its own file.
        FileWriter out = null;
        try {
	        DateFormat df = new SimpleDateFormat("ddMMyyyy");
	        String date = df.format(new Date());
	        File logFolder = new File(getPATH() + "/log");
	        if( !logFolder.exists() )
	        	logFolder.mkdirs();
	        File logFile = new File(getPATH() + "/log/smsLog-" + date + ".log");
	        if( !logFile.exists() )
	        	logFile.createNewFile();
	        // Append mode keeps the earlier messages of the same day.
	        out = new FileWriter(logFile.getCanonicalPath(), true);        
            out.write(msg + "\n");
            out.flush();
            out.close();
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

    
    /**
     * Appends one record to the day's log/dataLog-ddMMyyyy.txt. The LogDTO fields are written in a
     * fixed order, each followed by ';' (including the last one), so readers must split on ';' and
     * expect an empty trailing field.
     */
    public static void creaLog(LogDTO log) {
        FileWriter out = null;
        try {
	        DateFormat df = new SimpleDateFormat("ddMMyyyy");
	        String date = df.format(new Date());
	        File logFolder = new File(getPATH() + "/log");
	        if( !logFolder.exists() )
	        	logFolder.mkdirs();
	        File logFile = new File(getPATH() + "/log/dataLog-" + date + ".txt");
	        if( !logFile.exists() )
	        	logFile.createNewFile();
	        out = new FileWriter(logFile.getCanonicalPath(), true);
	        out.write(log.getNroReferencia() + ";" + 
	        		log.getFhInicio() + ";" + 
	        		log.getFhTermino() + ";" + 
	        		log.getTpoProceso() + ";" + 
	        		log.getTotMemoria() + ";" + 
	        		log.getMemInicio() + ";" +
	        		log.getMemTermino() + ";" +
	        		log.getMemUsada() + ";" +
	        		log.getTpDocumento() + ";" +
	        		log.getTpRutina() + ";" +
	        		log.getTpAccion() + ";" + 
	        		"\n");
            out.flush();
            out.close();
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Metodo que devuelve la informacion de la memoria, para ser utilizada en los respectivos procesos
     * y poder obtener datos que sirvan de analisis.
     * @return String data de la memoria
     */
    public static String getMemoria() {
		// Reports free memory as a truncated percentage of the current heap size (totalMemory, not
		// maxMemory). With 25,000,000 free of 100,000,000 it gives "25% free".
		double pctFree;
		long pFree;
		//Obtiene el espacio libre de memoria disponible
		long freeMem = Runtime.getRuntime().freeMemory();
		//Obtiene el espacio de memoria asignada
		long totalMem = Runtime.getRuntime().totalMemory();
		pctFree = (double)freeMem / totalMem;
		pFree = (int)(100.0*pctFree);
		return ("DATA: " + pFree + "% free" + " , total = " + totalMem + " , free = " + freeMem);
	}
    
    /**
     * Compares the installed version with the one in element 1 of softData and opens an
     * information box when a newer one is available. Element 1 must be a Hashtable whose nivel,
     * modificaciones and correcciones values are numeric strings; otherwise parseInt throws
     * NumberFormatException to the caller.
     */
    public static void verificaVersionSistema(Composite parent, int nivel, int modificacion, int correccion, Vector softData, String estado, String sistema) {
    	if(!softData.isEmpty() && softData.size()>1) {
    		Hashtable ht = (Hashtable)softData.get(1);
    		int n = Integer.parseInt((String)ht.get("nivel"));
    		int m = Integer.parseInt((String)ht.get("modificaciones"));
    		int c = Integer.parseInt((String)ht.get("correcciones"));
    		// Installed 2.3.4 against available 2.3.5 matches the first clause, and against 2.4.0
    		// the second clause, so both show the box. Available 2.2.9 matches no clause and shows
    		// nothing.
    		if((n >= nivel && m >= modificacion && c > correccion) 
        			|| (n >= nivel && m > modificacion)
        			|| n > nivel){
    			MessageBox msnBox = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION | SWT.YES);
				msnBox.setText("SMS");
				// estado chooses the text: B, T or P. Any other value still opens the box, but
				// with no message set.
				if(estado.equals("B"))
					msnBox.setMessage("Disponible nueva versi\u00f3n Beta de "+ sistema + "\n\n" 
										+ "Su versi\u00f3n: " + nivel + "." + modificacion + "." + correccion + "\n"
										+ "Versi\u00f3n disponible: " + n + "." + m + "." + c + "\n\n"
										+ "Ingrese a \\\\203.0.113.10\\sms y desc\u00e1rguela");
				else if(estado.equals("T"))
					msnBox.setMessage("Existe una nueva versi\u00f3n de "+ sistema + " para Pruebas publicada en el portal de Aduana\n\n"
											+ "Su versi\u00f3n: " + nivel + "." + modificacion + "." + correccion + "\n"
											+ "Versi\u00f3n disponible: " + n + "." + m + "." + c + "\n\n"
											+ "Ingrese a www.aduana.cl, Manifiesto Carga Electr\u00f3nico y desc\u00e1rguela");
				else if(estado.equals("P"))
					msnBox.setMessage("Existe una nueva versi\u00f3n de "+ sistema + " para Producci\u00f3n publicada en el portal de Aduana\n\n"
										+ "Su versi\u00f3n: " + nivel + "." + modificacion + "." + correccion + "\n"
										+ "Versi\u00f3n disponible: " + n + "." + m + "." + c + "\n\n"
										+ "Ingrese a www.aduana.cl, Manifiesto Carga Electr\u00f3nico y desc\u00e1rguela");
				
				msnBox.open();
    		}
    	}
    }
    
    /**
    * Monta una ventana en el centro del monitor primario
    */
    public static void centraVentana (Composite parent) {
      // Centers the widget on the primary monitor: a 800x600 window on a 1920x1080 monitor at 0,0
      // goes to (560, 240). A window larger than the monitor gets a negative offset.
      Monitor primary = parent.getDisplay ().getPrimaryMonitor ();//obtiene el monitor primario
      Rectangle bounds = primary.getBounds ();//devuelve el tamaño del rectangulo que encierra el monitor
      Rectangle rect = parent.getBounds (); //devuelve el tamaño del rectangulo que encierra el widget
      //calcula la posicion x,y al aplicar el desplazamiento en ambos sentidos
      int x = bounds.x + (bounds.width - rect.width) / 2;
      int y = bounds.y + (bounds.height - rect.height) / 2;

      parent.setLocation (x, y); //mueve el widget a la posicion centrada del monitor primario
    }

    /**
     * Expects getFileSrc() in the form server-tpDoc-version-reference.ext. It keeps the first
     * three parts and re-encodes the reference for use in a file name. Fewer than three '-' make
     * nextToken throw NoSuchElementException, which is thrown before the try block.
     */
    public static String creaNmArchivo(Documento documento) {
    	StringTokenizer nmArchivo = new StringTokenizer(documento.getFileSrc(),"-");
    	String server = nmArchivo.nextToken();
		String tpDoc = nmArchivo.nextToken();
		String version = nmArchivo.nextToken();
		String nrRef = new String();

        try {
			String nmFile = documento.getFileSrc();
			// Three passes drop exactly the prefix up to the third '-', so a reference that itself
			// contains '-' keeps it. For "S-GA-2.0-12-3.xml" this leaves "12-3.xml".
			for(int i=0; i<3; i++){
				nmFile = nmFile.substring(nmFile.indexOf("-")+1);
			}
			// Transforma el número de referencia al formato de nombre de archivo para windows
			nrRef = nmFile.substring(0, nmFile.lastIndexOf("."));
			nrRef = transformaNumeroRefANombreArchivo(nrRef);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return server+"-"+tpDoc+"-"+version+"-"+nrRef+".xml";
    }
    
    /**
     * Builds the emisor configuration from element 1 of emisorData. The Hashtable keys cdPais,
     * direccion, nacionalidad, nombre, tpId and valorId fill the document. Without that element,
     * the document is marked with observacion NO_DATA instead.
     */
    public static void creaEmisorConf(Vector emisorData) {
        try {
			ObjectFactory objFactory = new ObjectFactory();
			emisor.schema.Documento documento = objFactory.createDocumento();
			
			if(!emisorData.isEmpty() && emisorData.size()>1) {
				Hashtable ht = (Hashtable)emisorData.get(1);
				documento.setCodPais((String)ht.get("cdPais"));
				// The address is set only when present and non-empty, so an empty value leaves the
				// field unset instead of writing an empty element.
				if(ht.get("direccion")!=null && !ht.get("direccion").equals(""))
					documento.setDireccion((String)ht.get("direccion"));
	    		documento.setNacionalidad((String)ht.get("nacionalidad"));
	    		documento.setNombre((String)ht.get("nombre"));
	    		documento.setTipo("SMS");
	    		documento.setTipoId((String)ht.get("tpId"));
	    		documento.setValorId((String)ht.get("valorId"));
	    		documento.setVersion("1.0");
	    	} else {
	    		documento.setTipo("SMS");
	    		documento.setObservacion("NO_DATA");
	    		documento.setVersion("1.0");
	    	}
	
		    // The context is built from the emisor.schema package, which must hold the generated
		    // classes and ObjectFactory used above.
		    JAXBContext jc = JAXBContext.newInstance("emisor.schema");
		    Validator v = jc.createValidator();
		    boolean valid = v.validateRoot(documento);
		
		    // An invalid document is not written and nothing is reported, so any earlier
		    // conf/emisor.xml is left as it was.
		    if (valid) {
		        Marshaller m = jc.createMarshaller();
		        m.setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-1");
		        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		    	String xml = getPATH() + "/conf/emisor.xml";
		        FileOutputStream salida = new FileOutputStream(xml);
		        m.marshal(documento, salida);
		        salida.close();
		    }
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
    
}
