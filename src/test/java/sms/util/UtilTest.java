/*
 * Exercises the static helpers in Util directly, with no server, against the test home. Each test
 * writes its input files under that home, calls one group of helpers, compares exact text, and
 * then deletes the folders it created. The expected values show the rules the helpers keep: blank
 * lines are dropped, special filename characters are encoded as their decimal code, date modes are
 * fixed, and windows are centered.
 */
package sms.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import sms.soap.util.Documento;

/**
 * Los ayudantes de Util, en el home de pruebas (target/home) con su conf/version.properties.
 */
public class UtilTest {

    /**
     * Every path below is relative to this home, as the Util helpers resolve folder names against
     * it too.
     */
    static File home = new File(Util.getPATH());

    static File escribe(String archivo, String texto) throws Exception {
        File f = new File(home, archivo);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), texto);
        return f;
    }

    static String lee(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    void version() {
        // Values come from conf/version.properties in the test home.
        assertEquals("2.1.0", Util.getNivel() + "." + Util.getMod() + "." + Util.getCorr());
        assertEquals("P", Util.getEstado());
        assertEquals(" ", Util.getTpVersion());
        assertEquals("01-08-2026", Util.getFcVersion());
    }

    @Test
    void fechas() {
        // getActualTime(0) gives a leading space and an hour of one or two digits.
        assertTrue(Util.getActualTime(0).matches(" \\d{1,2}:\\d\\d"));
        Calendar c = new GregorianCalendar(2026, Calendar.MARCH, 5);
        assertTrue(Util.getDate(1, c).matches("05-03-2026 \\d{1,2}:\\d\\d"), Util.getDate(1, c));
        assertTrue(Util.getDate(4, c).matches("05-03-2026 \\d{1,2}:\\d\\d"), Util.getDate(4, c));
        // Mode 2 gives the end of the given day, mode 3 the date alone, mode 5 an empty string,
        // and modes 1 and 4 the date plus the current time.
        assertEquals("05-03-2026 23:59", Util.getDate(2, c));
        assertEquals("05-03-2026", Util.getDate(3, c));
        assertEquals("", Util.getDate(5, c));
    }

    @Test
    void anulaciones() throws Exception {
        new File(home, "mensajes").mkdirs();
        // Writes a GA annulment (action N) into mensajes, named from the reference G-9.
        Util.envioAnulacionGA("G-9", "1001", "");
        String ga = lee(new File(home, "mensajes/SNA-GA-2.0-G-9.xml"));
        assertTrue(ga.contains("<Documento tipo='GA' version='2.0'>\n<tipo-accion>N</tipo-accion>\n<id-documento-servidor>1001</id-documento-servidor>\n<numero-referencia>G-9</numero-referencia>\n</Documento>"), ga);
        Util.envioAnulacionMA("M-9", "1002", "motivo");
        String ma = lee(new File(home, "mensajes/SNA-MFTOA-2.0-M-9.xml"));
        assertTrue(ma.contains("<Documento tipo='MFTOA' version='2.0'>") && ma.contains("<contenido>motivo</contenido>"), ma);
        Util.cleanAndDeleteDir("mensajes");
    }

    @Test
    void archivos() throws Exception {
        File original = escribe("archivos/a.txt", "uno\n\ndos\n");
        // Copying drops blank lines: "uno\n\ndos\n" becomes "uno\ndos\n".
        Util.newFile(original.getPath(), new File(home, "archivos/b.txt").getPath());
        assertEquals("uno\ndos\n", lee(new File(home, "archivos/b.txt")));
        Util.deleteFile(original.getPath());
        assertFalse(original.exists());
        // cleanDir empties the folder but keeps it, while cleanAndDeleteDir removes it too.
        Util.cleanDir("archivos");
        assertEquals(0, new File(home, "archivos").list().length);
        Util.cleanAndDeleteDir("archivos");
        assertFalse(new File(home, "archivos").exists());
    }

    @Test
    void rut() {
        assertTrue(Util.isRutValido("12.345.678-5"));
        // The check digit K is accepted in upper or lower case, with or without dots; a wrong
        // digit, a single character or a non-digit check fails.
        assertTrue(Util.isRutValido("10.000.013-K"));
        assertTrue(Util.isRutValido("10000013k"));
        assertFalse(Util.isRutValido("12.345.678-4"));
        assertFalse(Util.isRutValido("5"));
        assertFalse(Util.isRutValido("12345678-x"));
    }

    @Test
    void nombresDeArchivo() {
        String ref = "a\\b/c:d*e?f\"g<h>i|j";
        String nombre = Util.transformaNumeroRefANombreArchivo(ref);
        // Each reserved character becomes its decimal code in the form ".(n).": for example "|" is
        // 124 and becomes ".(124).".
        assertEquals("a.(92).b.(47).c.(58).d.(42).e.(63).f.(34).g.(60).h.(62).i.(124).j", nombre);
        assertEquals(ref, Util.transformaNombreArchivoANumeroRef(nombre));
        // A code that is not a number makes the whole name invalid.
        assertEquals("NOMBRE DE ARCHIVO INVALIDO", Util.transformaNombreArchivoANumeroRef("a.(x).b"));
        // An unclosed trailing code is left as text; the preemptive timeout fails the test if
        // decoding runs longer than five seconds.
        assertEquals("a\"b.(34", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Util.transformaNombreArchivoANumeroRef("a.(34).b.(34")));
        assertEquals("'", Util.transformaNumeroRefANombreArchivo("'"));
        assertEquals("\\", Util.transformaACaracter(92));
        // Only the first hyphen is encoded, as 45.
        assertEquals("12.(45).3-4", Util.getNmDoc("12-3-4"));
        // The prefix hyphens stay, and "<" in the reference becomes ".(60).", before ".xml".
        assertEquals("SNA-GA-2.0-12-3.(60)..xml", Util.creaNmArchivo(new Documento(new File("SNA-GA-2.0-12-3<.xml"), null)));
    }

    @Test
    void reescrituraDeArchivos() throws Exception {
        File f = escribe("texto/doc.xml", "<a>\n  <viejo>\n\nx\n  </viejo>\n</a>\n");
        Util.setNuevoTag("viejo", "nuevo", f.getPath());
        // Renaming the tag also removes the blank line.
        assertEquals("<a>\n  <nuevo>\nx\n  </nuevo>\n</a>\n", lee(f));
        Util.marcaDocEnviado(f.getPath(), "<!-- ENVIADO -->");
        // The mark goes on its own line just before the last line.
        assertEquals("<a>\n  <nuevo>\nx\n  </nuevo>\n<!-- ENVIADO -->\n</a>\n", lee(f));
        escribe("texto/doc.xml", lee(f).replace("x", "a &amp; b;c"));
        // Returns true when the mark line was found and removed; the entity and semicolon in the
        // text must survive unchanged.
        assertTrue(Util.deleteMarcaDocEnviado(f.getPath(), "ENVIADO"));
        assertEquals("<a>\n  <nuevo>\na &amp; b;c\n  </nuevo>\n</a>\n", lee(f));
        // A second removal finds nothing and returns false.
        assertFalse(Util.deleteMarcaDocEnviado(f.getPath(), "ENVIADO"));
        escribe("texto/doc.xml", "<a>\n\n</a>\n");
        Util.reBuildFile(f.getPath());
        assertEquals("<a>\n</a>\n", lee(f));
        Util.cleanAndDeleteDir("texto");
    }

    @Test
    void listadoYSeleccion() throws Exception {
        escribe("src/maritimo/util/properties/paises.txt", "Chile;Peru\nArgentina\n");
        // Entries are split on both ";" and line breaks.
        assertArrayEquals(new String[]{"Chile", "Peru", "Argentina"}, Util.getListado("paises.txt"));
        // Returns the zero-based position in that list: Argentina is 2.
        assertEquals(2, Util.getSelected("Argentina", "paises.txt"));
        Util.cleanAndDeleteDir("src/maritimo/util/properties");
    }

    @Test
    void logs() throws Exception {
        String fecha = new SimpleDateFormat("ddMMyyyy").format(new Date());
        Util.creaLog("linea de prueba");
        // Each line is appended with a newline to the day's smsLog file.
        assertTrue(lee(new File(home, "log/smsLog-" + fecha + ".log")).endsWith("linea de prueba\n"));
        LogDTO dto = new LogDTO();
        dto.setNroReferencia("R1");
        dto.setTpAccion("I");
        Util.creaLog(dto);
        // Null fields are written as the text null, each field followed by ";".
        assertTrue(lee(new File(home, "log/dataLog-" + fecha + ".txt")).endsWith("R1;null;null;null;null;null;null;null;null;null;I;\n"));
        assertTrue(Util.getMemoria().matches("DATA: \\d+% free , total = \\d+ , free = \\d+"));
        Util.cleanAndDeleteDir("log");
    }

    @Test
    void centraVentana() {
        Display display = new Display();
        try {
            Shell shell = new Shell(display);
            shell.setSize(200, 100);
            Util.centraVentana(shell);
            Rectangle m = display.getPrimaryMonitor().getBounds();
            // Centered on the primary monitor: on a 1920x1080 monitor at 0,0, a 200x100 shell goes
            // to x 860 and y 490.
            assertEquals(m.x + (m.width - 200) / 2, shell.getLocation().x);
            assertEquals(m.y + (m.height - 100) / 2, shell.getLocation().y);
        } finally {
            display.dispose();
        }
    }
}
