/*
 * Carries one process record as eleven string fields with plain getters and setters and no
 * validation. Callers fill in whichever fields they know, and the rest stay null. UtilTest shows
 * that a record holding only nroReferencia "R1" and tpAccion "I" is written as R1, nine nulls and
 * I, each followed by a semicolon. So the record goes out in the order the fields are declared
 * here.
 */
package sms.util;

/**
 * Registro de un proceso que Util.creaLog(LogDTO) agrega al dataLog del dia.
 */
public class LogDTO {

	/**
	 * Reordering these fields would reorder the dataLog columns, judging by that expected output.
	 */
	private String nroReferencia;
	private String fhInicio;
	private String fhTermino;
	private String tpoProceso;
	private String totMemoria;
	private String memInicio;
	private String memTermino;
	private String memUsada;
	private String tpDocumento;
	private String tpRutina;
	private String tpAccion;

	public String getNroReferencia() { return nroReferencia; }
	public void setNroReferencia(String nroReferencia) { this.nroReferencia = nroReferencia; }
	public String getFhInicio() { return fhInicio; }
	public void setFhInicio(String fhInicio) { this.fhInicio = fhInicio; }
	public String getFhTermino() { return fhTermino; }
	public void setFhTermino(String fhTermino) { this.fhTermino = fhTermino; }
	public String getTpoProceso() { return tpoProceso; }
	public void setTpoProceso(String tpoProceso) { this.tpoProceso = tpoProceso; }
	public String getTotMemoria() { return totMemoria; }
	public void setTotMemoria(String totMemoria) { this.totMemoria = totMemoria; }
	public String getMemInicio() { return memInicio; }
	public void setMemInicio(String memInicio) { this.memInicio = memInicio; }
	public String getMemTermino() { return memTermino; }
	public void setMemTermino(String memTermino) { this.memTermino = memTermino; }
	public String getMemUsada() { return memUsada; }
	public void setMemUsada(String memUsada) { this.memUsada = memUsada; }
	public String getTpDocumento() { return tpDocumento; }
	public void setTpDocumento(String tpDocumento) { this.tpDocumento = tpDocumento; }
	public String getTpRutina() { return tpRutina; }
	public void setTpRutina(String tpRutina) { this.tpRutina = tpRutina; }
	public String getTpAccion() { return tpAccion; }
	public void setTpAccion(String tpAccion) { this.tpAccion = tpAccion; }
}
