/*
 * Drives Start's send and query cycles end to end against a local HTTP server from
 * ServidorDocumentos. Before each test, the server is started on a free port, the mensajes, xml
 * and log folders are wiped, conf/sms.properties is rewritten to point at that server, and Start's
 * static home and log flag are reset. The test then places XML files in folders and runs a Start
 * thread through corre until a folder count or output text says it is done. After that it checks
 * where files ended up and what the captured output says. Tests that need a failing login or a
 * dead endpoint rewrite the configuration before building a Start.
 */
package sms.soap;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import servidor.ServidorDocumentos;
import sms.util.Util;

/**
 * Los trabajos de Start contra el reemplazo del servidor, en el home de pruebas (target/home).
 */
public class StartTest {

    /**
     * Static so the helpers and lambdas can reach it; replaced before every test.
     */
    static HttpServer servidor;
    static String url, home;
    /**
     * Output captured by the current run; wait conditions poll it while the thread is still
     * writing.
     */
    static ByteArrayOutputStream salida;

    @BeforeEach
    void inicia() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the url.
        servidor = ServidorDocumentos.inicia(0, "../../stubs/servidor/datos.properties");
        url = "http://127.0.0.1:" + servidor.getAddress().getPort();
        home = Util.getPATH();
        // Wipes leftovers from earlier tests so folder counts start at zero.
        for (String dir : new String[]{"mensajes", "xml", "log"}) borra(new File(home, dir));
        // Starts from a valid login, user sms and password sms; tests that need a rejected login
        // rewrite the file with "mala".
        configura(url, "sms", null);
        Start.setSms_home(home);
        // Start keeps these settings in static state, so they are set again for every test.
        Start.setLog(false);
    }

    @AfterEach
    void detieneServidor() {
        // Stops at once, with no grace period for open exchanges.
        servidor.stop(0);
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries.
     */
    static void borra(File f) {
        File[] hijos = f.listFiles();
        for (int i = 0; hijos != null && i < hijos.length; i++) borra(hijos[i]);
        f.delete();
    }

    /**
     * Overwrites the whole file each time, and proxy keys appear only when proxyPort is not null.
     */
    static void configura(String url, String password, String proxyPort) throws Exception {
        FileWriter w = new FileWriter(new File(home, "conf/sms.properties"));
        w.write("url=" + url + "\nusuario=sms\npassword=" + password + "\nservidor=SNA\n");
        if (proxyPort != null) w.write("proxy.host=127.0.0.1\nproxy.port=" + proxyPort + "\n");
        w.close();
    }

    /**
     * Binds a free port and closes it again, so calls to the returned URL are refused unless
     * something else takes that port meanwhile.
     */
    static String urlSinServidor() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return "http://127.0.0.1:" + s.getLocalPort();
    }

    /**
     * Produces the smallest document that passes the structural check: a Documento root with tipo,
     * version 2.0, tipo-accion and numero-referencia, plus any extra XML appended before the
     * closing tag.
     */
    static File escribe(String carpeta, String nombre, String tipo, String accion, String ref, String extra) throws Exception {
        File f = new File(home, carpeta + "/" + nombre);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "<?xml version='1.0' encoding='ISO-8859-1' ?>\n<Documento tipo='" + tipo
                + "' version='2.0'>\n<tipo-accion>" + accion + "</tipo-accion>\n<numero-referencia>" + ref
                + "</numero-referencia>\n" + extra + "</Documento>\n");
        return f;
    }

    /**
     * One reference item naming another document by type and number, used so a GA or BL points at
     * a manifest.
     */
    static String referencia(String tipoDoc, String numero) {
        return "<Referencias><item><tipo-referencia>REF</tipo-referencia><tipo-documento>" + tipoDoc
                + "</tipo-documento><numero>" + numero + "</numero></item></Referencias>\n";
    }

    static int cuenta(String carpeta) {
        String[] l = new File(home, carpeta).list();
        // A missing folder counts as 0 rather than failing.
        return l == null ? 0 : l.length;
    }

    static String lee(String archivo) {
        return lee(new File(home, archivo));
    }

    static String lee(File archivo) {
        try {
            // Any read failure, such as a file not written yet, gives "" so polling conditions
            // just see false.
            return new String(Files.readAllBytes(archivo.toPath()), "ISO-8859-1");
        } catch (Exception e) {
            return "";
        }
    }

    /** Corre el ciclo de Start en su hilo hasta que se cumple listo, y lo detiene. */
    static String corre(Start start, BooleanSupplier listo) throws Exception {
        PrintStream out = System.out;
        salida = new ByteArrayOutputStream();
        // Autoflush makes each println visible to conditions polling salida.
        System.setOut(new PrintStream(salida, true));
        try {
            start.start();
            espera(listo);
            // Stops the cycle once the condition holds; the join waits at most 30 seconds.
            start.interrupt();
            start.join(30000);
        } finally {
            System.setOut(out);
        }
        // Checked again after the run, with the whole output as the failure message, because
        // espera gives up silently.
        assertTrue(listo.getAsBoolean(), salida.toString());
        return salida.toString();
    }

    static void espera(BooleanSupplier listo) throws Exception {
        // Polls every 50 ms for up to 30 seconds and returns without error on timeout.
        long fin = System.currentTimeMillis() + 30000;
        while (!listo.getAsBoolean() && System.currentTimeMillis() < fin) Thread.sleep(50);
    }

    /** El hilo que inicio Start.main. */
    static Thread hiloDeMain() {
        // get throws if no Start thread is alive, for example if main failed before starting it.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof Start).findFirst().get();
    }

    static String envia() throws Exception {
        // Done once the send step has emptied mensajes.
        return corre(new Start(0, false), () -> cuenta("mensajes") == 0);
    }

    // Con time 1 el hilo duerme tras la consulta y no empieza otro ciclo
    static String consulta() throws Exception {
        return corre(new Start(1, false), () -> cuenta("xml/pendientes") == 0);
    }

    @Test
    void mainMuestraBannerYCorreElCiclo() throws Exception {
        PrintStream out = System.out;
        salida = new ByteArrayOutputStream();
        System.setOut(new PrintStream(salida, true));
        try {
            Start.main(new String[]{"0"});
            Thread hilo = hiloDeMain();
            // Waiting for the second query line means the first full cycle, send included, is
            // finished.
            espera(() -> salida.toString().contains("[<<<] Consulta (2)"));
            hilo.interrupt();
            hilo.join(10000);
        } finally {
            System.setOut(out);
        }
        String s = salida.toString();
        assertTrue(s.contains("Servidor\t: " + url), s);
        assertTrue(s.contains("Usuario\t: sms"), s);
        assertTrue(s.contains("SMS_Home\t: " + home), s);
        assertTrue(s.contains("Tiempo\t: 0 minuto(s)"), s);
        assertTrue(s.contains("[>>>] Envio (1)"), s);
    }

    @Test
    void sinConfiguracionMuestraErrorYTermina() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream errores = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errores, true));
        try {
            // A fresh temporary directory has no conf/sms.properties, so the thread must report
            // the error and end by itself.
            Start.setSms_home(Files.createTempDirectory("sms").toString());
            Start start = new Start(0, false);
            start.start();
            start.join(10000);
            assertFalse(start.isAlive());
        } finally {
            System.setErr(err);
        }
        assertTrue(errores.toString().contains("sms.properties"), errores.toString());
    }

    @Test
    void rondaDeEnvio() throws Exception {
        // Trace: MFTOA 100 is valid, and MFTOA 200 in desconocidos is resent. GA D|1 already sits
        // in pendientes under its encoded name, so it goes to duplicados. MALO has action X and
        // ROTO is not XML, so both go to invalidos. That leaves 3 files in pendientes.
        escribe("mensajes", "SNA-MFTOA-2.0-100.xml", "MFTOA", "I", "100", "");
        escribe("xml/desconocidos", "SNA-MFTOA-2.0-200.xml", "MFTOA", "I", "200", "");
        // Ya pendiente bajo el nombre que da Util.creaNmArchivo
        escribe("mensajes", "SNA-GA-2.0-D|1.xml", "GA", "I", "D|1", "");
        escribe("xml/pendientes", "SNA-GA-2.0-D.(124).1.xml", "GA", "I", "D|1", "");
        escribe("mensajes", "SNA-GA-2.0-MALO.xml", "GA", "X", "MALO", "");
        // Written directly rather than through escribe so the file is not XML at all.
        Files.writeString(new File(home, "mensajes/SNA-GA-2.0-ROTO.xml").toPath(), "no es xml");
        String s = envia();
        assertTrue(s.contains("Enviando a SNA archivo: SNA-MFTOA-2.0-200.xml"), s);
        assertEquals(3, cuenta("xml/pendientes"));
        assertEquals(1, cuenta("xml/duplicados"));
        assertEquals(2, cuenta("xml/invalidos"));
        assertEquals(0, cuenta("xml/desconocidos"));
        String enviado = lee("xml/pendientes/SNA-MFTOA-2.0-100.xml");
        // The sent copy gains sender data and a control note, which shows that sending rewrites
        // the XML.
        assertTrue(enviado.contains("<id-sender>SMS-2.1.0P</id-sender>"), enviado);
        assertTrue(enviado.contains("<user-host-origen>"), enviado);
        assertTrue(enviado.contains("<descripcion>Enviado al servidor SNA</descripcion>"), enviado);
    }

    @Test
    void envioSinServidorIntentaCuatroVecesYVaADesconocidos() throws Exception {
        // Points at a closed port so every call fails.
        configura(urlSinServidor(), "sms", null);
        escribe("mensajes", "SNA-MFTOA-2.0-100.xml", "MFTOA", "I", "100", "");
        String s = envia();
        // Three retry lines plus the first try make the four attempts in the test name; split
        // counts pieces, so one is subtracted.
        assertEquals(3, s.split("Intento de reenvio").length - 1, s);
        assertEquals(1, cuenta("xml/desconocidos"));
        // A second run picks the unknown document up again and moves it back to Mensajes.
        s = corre(new Start(0, false), () -> salida.toString().contains("Desconocidos a Mensajes"));
        assertTrue(s.contains("Moviendo documento SNA-MFTOA-2.0-100.xml desde Desconocidos a Mensajes"), s);
    }

    @Test
    void rondaDeConsulta() throws Exception {
        escribe("mensajes", "SNA-MFTOA-2.0-100.xml", "MFTOA", "I", "100", "");
        escribe("mensajes", "SNA-MFTO-2.0-300.xml", "MFTO", "I", "300", "");
        // First round: both manifests are sent and the query moves them to terminados, so later
        // documents can reference them.
        envia();
        consulta();
        assertEquals(2, cuenta("xml/terminados"));

        escribe("mensajes", "SNA-GA-2.0-G1.xml", "GA", "I", "G1", referencia("MFTOA", "100"));
        escribe("mensajes", "SNA-BL-2.0-B3.xml", "BL", "I", "B3", referencia("MFTO", "300"));
        // The same manifest 100 is sent again, so the server rejects it as already approved and
        // writes respuesta-2.
        escribe("mensajes", "SNA-MFTOA-2.0-100.xml", "MFTOA", "I", "100", "");
        envia();
        String s = consulta();
        String ga = lee("xml/terminados/SNA-GA-2.0-G1.xml");
        // El manifiesto 100 tiene el correlativo 1, la GA que lo nombra el 2
        assertTrue(ga.contains("<correlativo-parcial>2</correlativo-parcial>"), ga);
        assertTrue(ga.contains("<estado>Aprobado</estado>"), ga);
        assertTrue(ga.contains("<valor>tipo:bajar-documento</valor>"), ga);
        assertTrue(ga.contains("<version numero=\"2\">"), ga);
        assertTrue(lee("xml/respuestas/respuesta-1-SNA-GA-2.0-G1.xml").contains("<Estado>Aprobado</Estado>"));
        assertTrue(s.contains("Ingreso rechazado y movido desde Pendientes a Rechazados: SNA-MFTOA-2.0-100.xml"), s);
        assertTrue(lee("xml/respuestas/respuesta-2-SNA-MFTOA-2.0-100.xml").contains("ya fue aprobada"));

        String bl = lee("xml/terminados/SNA-BL-2.0-B3.xml");
        // 23 is the length of the opening tag, so the substring is exactly the server's id.
        String id = bl.substring(bl.indexOf("<id-documento-servidor>") + 23, bl.indexOf("</id-documento-servidor>"));
        // An annulment with an id one above the real one, so the server refuses it as not
        // matching.
        escribe("mensajes", "SNA-BL-2.0-B3.xml", "BL", "N", "B3", "<id-documento-servidor>" + (Long.parseLong(id) + 1) + "</id-documento-servidor>\n");
        envia();
        s = consulta();
        assertTrue(s.contains("Anulacion rechazada y movida desde Pendientes a Rechazados: SNA-BL-2.0-B3.xml"), s);
        assertTrue(lee("xml/rechazados/SNA-BL-2.0-B3.xml").contains("no corresponde"));
    }

    @Test
    void consultaDesconocidoYError() throws Exception {
        // A pending GA that refers to a manifest never sent, so the server cannot match it.
        escribe("xml/pendientes", "SNA-GA-2.0-X1.xml", "GA", "I", "X1", referencia("MFTOA", "1"));
        // With a bad password the server reports an error, and the file must stay in pendientes.
        configura(url, "mala", null);
        String s = corre(new Start(1, false), () -> salida.toString().contains("reporta un error"));
        assertTrue(s.contains("Usuario o password incorrecto"), s);
        assertEquals(1, cuenta("xml/pendientes"));
        configura(url, "sms", null);
        s = consulta();
        assertTrue(s.contains("movida desde Pendientes a Desconocidos: SNA-GA-2.0-X1.xml"), s);
        assertEquals(1, cuenta("xml/desconocidos"));
    }

    @Test
    void proxyLlevaLasLlamadas() throws Exception {
        // The configured url has no server behind it, and the proxy port is the live server's, so
        // only a Start built to use the proxy can log in.
        configura(urlSinServidor(), "sms", String.valueOf(servidor.getAddress().getPort()));
        assertEquals(1, new Start(0, true).isUserValido());
        // Without the proxy the call fails, and ServidorSOAP turns that into 0.
        assertEquals(0, new Start(0, false).isUserValido());
    }

    @Test
    void logGuardaLasLineas() throws Exception {
        // With the third argument "true" the run writes the day's smsLog file, which is polled
        // below.
        Start.main(new String[]{"0", "false", "true"});
        Thread hilo = hiloDeMain();
        File log = new File(home, "log/smsLog-" + new SimpleDateFormat("ddMMyyyy").format(new Date()) + ".log");
        espera(() -> lee(log).contains("[<<<] Consulta (1)"));
        hilo.interrupt();
        hilo.join(10000);
        // Turns logging off again, since the flag is static and would leak into later tests.
        Start.setLog(false);
        assertTrue(lee(log).contains("Usuario\t: sms"), lee(log));
    }

    @Test
    void isUserValido() throws Exception {
        assertEquals(1, new Start(0, false).isUserValido());
        configura(url, "mala", null);
        assertEquals(0, new Start(0, false).isUserValido());
    }

    @Test
    void getDatosSoftwareAvisaVersionNueva() throws Exception {
        Start start = new Start(0, false);
        Vector produccion = start.getDatosSoftware("SMS", "P");
        // Element 1 of the reply is the Hashtable of version data.
        assertEquals("1", ((Hashtable) produccion.get(1)).get("modificaciones"));
        Display display = new Display();
        Shell shell = new Shell(display);
        try {
            // Production data raises no notice for this version, while the "T" data opens a
            // dialog.
            assertFalse(avisa(display, shell, produccion, "P"));
            assertTrue(avisa(display, shell, start.getDatosSoftware("SMS", "T"), "T"));
        } finally {
            display.dispose();
        }
    }

    // Abre el aviso si corresponde; un timer del display lo cierra y anota que estaba abierto
    static boolean avisa(Display display, Shell shell, Vector datos, String estado) {
        // A one-element array so the timer lambda can record that a dialog was open.
        boolean[] abierto = {false};
        Runnable cierra = () -> {
            try {
                // Reaches the SWT display's internal modal dialog and emits the GTK close signal
                // on its native handle; "close\0" is a null-terminated C string.
                java.lang.reflect.Method m = Display.class.getDeclaredMethod("getModalDialog");
                m.setAccessible(true);
                Object dialogo = m.invoke(display);
                java.lang.reflect.Field f = dialogo.getClass().getDeclaredField("handle");
                f.setAccessible(true);
                abierto[0] = true;
                org.eclipse.swt.internal.gtk.OS.g_signal_emit_by_name(f.getLong(dialogo), "close\0".getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        // Fires after 300 ms inside the event loop that the modal notice runs, so it can close the
        // notice from within.
        display.timerExec(300, cierra);
        Util.verificaVersionSistema(shell, 2, 1, 0, datos, estado, "SMS");
        // -1 cancels the timer when no dialog appeared, so it cannot fire during a later call.
        display.timerExec(-1, cierra);
        return abierto[0];
    }

    @Test
    void getDatosEmisorCreaEmisorConf() throws Exception {
        // The server's issuer data is turned into conf/emisor.xml.
        Util.creaEmisorConf(new Start(0, false).getDatosEmisor());
        String emisor = lee("conf/emisor.xml");
        assertTrue(emisor.contains("<nombre>Agencia Maritima Ejemplo</nombre>"), emisor);
        assertTrue(emisor.contains("<valor-id>12.345.678-5</valor-id>"), emisor);
        configura(url, "mala", null);
        // A failed login makes getDatosEmisor return an empty Vector, which produces the NO_DATA
        // entry.
        Util.creaEmisorConf(new Start(0, false).getDatosEmisor());
        assertTrue(lee("conf/emisor.xml").contains("<observacion>NO_DATA</observacion>"));
        // Removed so later tests do not find it.
        new File(home, "conf/emisor.xml").delete();
    }
}
