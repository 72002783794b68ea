/*
 * Runs a polling loop that sends XML documents from a "mensajes" folder under the configured home
 * to a SOAP server and later asks the server for their status. Each document's state is kept by
 * which folder holds it: pendientes (sent, awaiting a reply), duplicados, desconocidos, invalidos,
 * terminados or rechazados. The constructor builds the Config and ServidorSOAP. getVisualizador
 * then loops forever: up to three send rounds through procesaMensajes, one status pass through
 * procesaPendientes, then a sleep of the configured minutes. The static sms_home and log must be
 * set through their setters before construction, because init reads sms_home and p/pe read log.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import sms.soap.util.CarpetaDoc;
import sms.soap.util.Config;
import sms.soap.util.Documento;
import sms.util.Util;
import sms.validador.ValidadorEstructural;

/**
 * Holds the configuration, the SOAP client and the cycle settings for one polling loop. The loop
 * runs in getVisualizador.
 */
public class Start extends Thread {

    /**
     * Set only by init, and stays null if building Config or ServidorSOAP throws.
     */
    private ServidorSOAP serverSoap = null;
    private Config conf = null;
    /**
     * Minutes to sleep between cycles, turned into milliseconds as time*60000; for example, 5
     * gives 300000 ms.
     */
    private int time = 1;
    private boolean use_proxy = false;
    /**
     * Static, so it is shared by every instance and by the static p and pe; when true, each
     * printed line is also passed to Util.creaLog.
     */
    private static boolean log = false;
    /**
     * Read by init when the Config is built, so it must be assigned before any Start is
     * constructed.
     */
    public static String sms_home = null;
      
    /**
     * init runs inside the constructor, so sms_home must already be set when this is called.
     */
    public Start(int time, boolean use_proxy) {
        this.time=time;
        this.use_proxy=use_proxy;
        init();
    }

    /**
     * Errors are only printed, never rethrown, so the constructor always completes even when the
     * configuration or client could not be built.
     */
    private void init(){
        try {
            this.conf=new Config(sms_home);
            this.serverSoap = new ServidorSOAP(conf.getUrl(), use_proxy);
            // Proxy settings are applied only when use_proxy is on and both host and port are
            // configured; the user name and password are passed as they are, even if null.
            if(use_proxy && conf.getHostProxy()!=null && conf.getPortProxy()!=null){
                this.serverSoap.setProxyHost(conf.getHostProxy());
                this.serverSoap.setProxyPort(conf.getPortProxy());
                this.serverSoap.setProxyUserName(conf.getUsuarioProxy());
                this.serverSoap.setProxyPassword(conf.getPasswordProxy());
            }
        } catch(Exception E){
            System.err.println("Error: "+E.getMessage());
        }
    }



    /**
     * Never returns normally: the while(true) loop ends only when an exception escapes, for
     * example an interrupt during Thread.sleep, and that exception is printed to stderr.
     */
    public void getVisualizador(){
        try{
            p("========================================================================");
            p(" Sistema de Mensajeria por SOAP - SMS v" + Util.getNivel()+ "." + Util.getMod()+ "." + Util.getCorr() + Util.getTpVersion());
            p("------------------------------------------------------------------------");
            p("  Servidor\t: " + conf.getUrl());
            p("  Usuario\t: " + conf.getUsuario());
            p("  SMS_Home\t: "+ conf.getHome());
            p("  Tiempo\t: " + time +" minuto(s)");
            if(use_proxy){
                p("  Proxy\t\t: " + conf.getHostProxy());
                p("  Proxy Port\t: " + conf.getPortProxy());
            }
            p("========================================================================\n");
            DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            int cont=0;
            while(true) {
                p("[>>>] Envio ("+ (++cont) + "): "+ df.format(new Date()));
                // A cycle runs at most three send rounds. A round that returns more than zero
                // cleans "mensajes" and waits 15 seconds before the next round, and a round
                // returning zero ends the rounds early. For example, returns of 2 and then 0 give
                // one wait, then the status query.
                for(int i=0;i<3;i++){
                    int env=procesaMensajes();
                    if(env>0){
                        p("\tEn espera...\n");
                        Util.cleanDir("mensajes");
                        Thread.sleep(15000);
                    } else {
                        p("\n");
                        break;
                    }
                }

                // cont is not incremented here, so the query number matches the send number of the
                // same cycle.
                p("[<<<] Consulta ("+ cont + "): "+ df.format(new Date()));
                procesaPendientes();
                p("------------------------------------------------------------------------");
                // The pause after the status pass scales with the configured minutes, so time=1
                // sleeps 60000 ms.
                Thread.sleep(time*60000);
            }

        } catch (Exception E){
            System.err.println("Error: "+E.getMessage());
        }

    }



    /**
     * Delegates to the SOAP client with the configured user and password; the meaning of the
     * returned int is set by ServidorSOAP.
     */
    public int isUserValido(){
        return this.serverSoap.isUserValido(conf.getUsuario(), conf.getPassword());
    }

    /**
     * Passes the configured credentials, plus the software code and state, straight to the SOAP
     * client.
     */
    public Vector getDatosSoftware(String codSoft,String estado){
        return this.serverSoap.getDatosSoftware(conf.getUsuario(), conf.getPassword(), codSoft, estado);
    }

    /**
     * Same delegation as getDatosSoftware, but with no extra filter arguments.
     */
    public Vector getDatosEmisor(){
        return this.serverSoap.getDatosEmisor(conf.getUsuario(), conf.getPassword());
    }


    /**
     * Returns the count of documents left after structural validation. That count is taken before
     * sending, so documents that later fail or are skipped still count, and getVisualizador then
     * waits and runs another round. The steps are: bring back desconocidos, set aside duplicates,
     * validate, then send each document with up to four attempts.
     */
    private int procesaMensajes() throws Exception{
        int enviados=0;
        try {
            CarpetaDoc mensajes = new CarpetaDoc("mensajes",conf.getHome()+"/mensajes");
            CarpetaDoc pendientes= new CarpetaDoc("pendientes",conf.getHome()+"/xml/pendientes");
            CarpetaDoc desconocidos = new CarpetaDoc("desconocidos",conf.getHome()+"/xml/desconocidos");
            CarpetaDoc duplicados = new CarpetaDoc("duplicados",conf.getHome()+"/xml/duplicados");
            CarpetaDoc invalidos = new CarpetaDoc("invalidos",conf.getHome()+"/xml/invalidos");


    //        Mueve desde Desconocidos a Mensajes
            try {
                p("\tVerificando Desconocidos, por favor espere...");
                // Everything in desconocidos, including documents that used up their send attempts
                // in an earlier round, is returned to mensajes so it is tried again.
                Documento[] docs = desconocidos.getDocumentos();
                if(docs != null && docs.length > 0){
                    for(int i=0; i < docs.length; i++){
                        mensajes.mueveDocumento(docs[i],true);
                        p("\t"+(i+1) + ".- Moviendo documento " + docs[i].getFileSrc() + " desde Desconocidos a Mensajes");
                    }
                } else {
                    p("\tNo se encontraron archivos en SMS_Home\\xml\\desconocidos");
                }
            } catch (Exception e) {
                // An exception stops the remaining moves, but the round goes on with whatever is
                // in mensajes.
                pe("Error moviendo documento desde Desconocidos a Mensajes. La copia de archivos a Mensajes se ha detenido");
            }

    //        Verifica archivos DUPLICADOS en Mensajes
            p("\n\tVerificando Mensajes, por favor espere...");
            // Listed after the moves from desconocidos, so recovered documents are included in
            // this round.
            Documento[] documentos=mensajes.getDocumentos();

            try {
                for(int i=0;i<documentos.length;i++){
                    if(documentos[i]==null) continue;
                    String nmFile=Util.creaNmArchivo(documentos[i]);
                    // A document counts as a duplicate when pendientes already holds a file under
                    // the name from Util.creaNmArchivo or under its own source name. This means a
                    // document already waiting for a server reply is never sent a second time.
                    if( (new File(conf.getHome()+"/xml/pendientes/"+nmFile)).exists() || (new File(conf.getHome()+"/xml/pendientes/"+documentos[i].getFileSrc())).exists()){
                        String archivoDuplicado = documentos[i].getFileSrc();
                        duplicados.mueveDocumento(documentos[i], true);
                        p("\tOperacion " + getNombreAccion(documentos[i]) + " movida desde Mensajes a Duplicados: " + archivoDuplicado + " (existe una respuesta pendiente)\n");
                    }
                }
                // Re-read so that duplicates moved away are left out. If an exception happened
                // earlier, the older array stays in use, which is why a file-existence check comes
                // later.
                documentos = mensajes.getDocumentos();

            } catch (Exception e) {
                pe("Error en verificacion de Duplicados: " + e.getMessage());
            }

    //        Verifica Estructura Archivos en Mensajes
            try {
                // Only documents that pass ValidadorEstructural go on to be sent. If validation
                // throws, documentos keeps the unfiltered list.
                ValidadorEstructural val=new ValidadorEstructural(Util.getPATH(),documentos);
                documentos=val.getValidos();
            } catch (Exception E){
                pe("Error en proceso de validacion estructural: "+E.getMessage());
            }

            if(documentos != null && documentos.length > 0){
                enviados=documentos.length;
                for(int j=0;j<documentos.length;j++){

                    File archivoEntrada=documentos[j]==null?null:documentos[j].getArchivoOrigen();
    //                El archivo de origen puede ya no existir en Mensajes
                    if(archivoEntrada==null || !archivoEntrada.isFile()){
                        if(documentos[j]!=null)
                            p("\tOmitiendo documento que ya no existe en Mensajes: "+documentos[j].getFileSrc());
                        continue;
                    }

                    try {
                        // Documents with empty data content are skipped without any message and
                        // stay in mensajes.
                        if(documentos[j]==null || documentos[j].getDocXML().toXMLOnlyData().equals("")) continue;
                        int action=0;
                        int nr=j+1,k=0;
                        // Allows four attempts, k=1 to 4. A success breaks with k below 5, so k==5
                        // afterwards means all four failed. For example, failures on attempts 1
                        // and 2 and a success on 3 leave k=3 and no move to desconocidos.
                        for(k=1; k < 5; k++) {
                            try {
                                documentWrapper tmp=documentos[j].getDocXML();
                                // Before each attempt, the sender version and local host are
                                // stamped onto the XML and the file is rewritten, so the copy on
                                // disk carries them.
                                tmp.setAttribute("id-sender","SMS-"+Util.getNivel()+"."+Util.getMod()+"."+Util.getCorr() +Util.getEstado());
                                tmp.setAttribute("user-host-origen",InetAddress.getLocalHost().toString());
                                tmp.saveToFile(new File(conf.getHome()+"/mensajes/"+documentos[j].getFileSrc()));
                                // From the second attempt on, action is already 1, so the retry
                                // number printed is k-1.
                                if(action==1) p("\n\t>>> Intento de reenvio ("+(k-1)+") archivo: "+ documentos[j].getFileSrc());
                                // Set before the send call, so an exception from the send is
                                // reported as a sending error, while an exception during stamping
                                // on the first attempt is reported as a marking error.
                                action=1;
                                serverSoap.enviaDocumento(documentos[j],conf.getUsuario(),conf.getPassword());

                                p("\t"+nr+".- Enviando a SNA archivo: " + documentos[j].getFileSrc());

                                // The control note is added before the move to pendientes, which
                                // is where procesaPendientes later finds the document.
                                documentos[j].agregaItemControl("Enviado al servidor "+conf.getNombreServidor(),null);
                                pendientes.mueveDocumento(documentos[j],true);
                                break;
                            } catch (Exception E){
                                if(action==1)
                                    p("\t<<< Error enviando documento: "+ documentos[j].getFileSrc()+"\n\t"+E.getMessage());
                                else
                                    p("\t<<< Error marcando documento: "+ documentos[j].getFileSrc()+"\n\t"+E.getMessage());
                            }
                        }
                        // After four failures, the document goes to desconocidos, and the next
                        // round's first step moves it back to mensajes.
                        if(k==5){
                            String archivoDesconocido = documentos[j].getFileSrc();
                            desconocidos.mueveDocumento(documentos[j], true);
                            p("\n\t>>> Operacion " + getNombreAccion(documentos[j]) + " movida desde Mensajes a Desconocidos: " + archivoDesconocido);
                        }

                    } catch (Exception e) {
                        // Reached on failures outside the retry loop, such as reading the XML. The
                        // document goes to invalidos only if its source file still exists;
                        // otherwise a skip message is printed.
                        try {
                            File archivoFallido=documentos[j].getArchivoOrigen();
                            if(archivoFallido!=null && archivoFallido.isFile())
                            {
                                String nombreArchivoFallido = documentos[j].getFileSrc();
                                invalidos.mueveDocumento(documentos[j], false);
                                p("\n\t>>> Operacion " + getNombreAccion(documentos[j]) + " movida desde Mensajes a Invalidos: " + nombreArchivoFallido);
                            }
                            else
                                p("\tOmitiendo documento que ya no existe en Mensajes: "+documentos[j].getFileSrc());
                        } catch (Exception e2) { pe("Error en método procesaEntrada: " + e2.getMessage()+", documento:" + documentos[j].getFileSrc());}
                    }
                }
            } else {
                p("\tNo se encontraron archivos en SMS_Home\\mensajes");
            }

        } catch (Exception E){
            pe("Error en método procesaEntrada: "+E.getMessage());
        }
        // Still 0 when no document passed validation or an outer exception happened before the
        // count was set.
        return enviados;
    }

    /**
     * For each document in pendientes, asks the server for its state and moves it according to the
     * answer. Any exception for one document sends it to invalidos and the loop goes on with the
     * next.
     */
    private void procesaPendientes() throws Exception{

        p("\tVerificando Pendientes, por favor espere...");

        CarpetaDoc pendientes = new CarpetaDoc("pendientes",conf.getHome()+"/xml/pendientes");
        CarpetaDoc terminados = new CarpetaDoc("terminados",conf.getHome()+"/xml/terminados");
        CarpetaDoc rechazados = new CarpetaDoc("rechazados",conf.getHome()+"/xml/rechazados");
        CarpetaDoc desconocidos = new CarpetaDoc("desconocidos",conf.getHome()+"/xml/desconocidos");
        CarpetaDoc invalidos = new CarpetaDoc("invalidos",conf.getHome()+"/xml/invalidos");
        int nro = 0;

        Documento[] documentos = pendientes.getDocumentos();
        if(documentos != null && documentos.length > 0){
            for(int j=0;j<documentos.length;j++){
                if(documentos[j]==null) continue;

                // nro counts only the non-null entries, so the numbers printed have no gaps.
                nro++;
                try {
                    String docType = documentos[j].getTipoDocumento().getCodigo();
                    String nroReferencia = documentos[j].getDocXML().getAttribute("numero-referencia");
                    String versionTpDoc = documentos[j].getVersionTipoDocumento();
                    String tpAccion=documentos[j].getDocXML().getAttribute("tipo-accion");
                    String nroEnc = "";
                    String idDoc = documentos[j].getDocXML().getAttribute("id-documento-servidor");


                    // For an annulment ("N"), the number sent as nroEnc is the document's own
                    // reference number.
                    if (tpAccion.equals("N")){
                        nroEnc = nroReferencia;
                    }else if( docType.equals("BL") || docType.equals("GA") || docType.equals("GTIME") ){
                        String tpDocRef = "";
                        if (docType.equals("BL"))
                            tpDocRef = "MFTO";
                        else if (docType.equals("GA"))
                            tpDocRef = "MFTOA";
                        else
                            tpDocRef = "MFTOC";
                        
                        documentWrapper docW = documentos[j].getDocXML();
                        if (docW.existContainer("Referencias")){
                            AttrContainer atc = docW.getContainer("Referencias");
                            Enumeration enm = atc.getItems();
                            boolean existeRef = false;
                            while (enm.hasMoreElements()){
                                ContainerItem ci = (ContainerItem)enm.nextElement();
                                Properties prop = ci.getAttributes();
                                if (prop.get("tipo-referencia").equals("REF") && prop.get("tipo-documento").equals(tpDocRef)){
                                    nroEnc = (String)prop.get("numero");
                                    existeRef=true;
                                    break;
                                }
                            }
                            if (!existeRef)
                                p("\tError al consultar Pendientes: Documento "+ nroReferencia +" sin marca <tipo-referencia> REF");
                        }else{
                            p("\tError al consultar Pendientes: Documento "+ nroReferencia +" sin marca <Referencias>");
                        }
                    } else {
                        nroEnc = nroReferencia;
                    }

                    documentWrapper respuesta = null;

                    // Only a BL annulment that already carries id-documento-servidor uses the
                    // overload that also passes the server id.
                    if (tpAccion.equals("N") && docType.equals("BL") && idDoc!=null){
                        respuesta = serverSoap.consultaDocumento(docType,nroReferencia,conf.getUsuario(),conf.getPassword(),versionTpDoc,nroEnc,idDoc);
                    }else{
                       respuesta = serverSoap.consultaDocumento(docType,nroReferencia,conf.getUsuario(),conf.getPassword(),versionTpDoc,nroEnc);
                    }

                    String estado=respuesta.getAttribute("Estado");


                    // When the state is null, "Error" or "No Procesado", the document stays in
                    // pendientes and is queried again next cycle.
                    if(estado==null){
                        p("\tExiste un error consultando estado del documento "+ documentos[j].getFileSrc()+": No hay un estado en la respuesta: " + respuesta);
                    } else if(estado.equals("Error")){
                        String mensaje=respuesta.getAttribute("Mensaje");
                        p("\tEl servidor "+conf.getUrl() + " reporta un error consultando por el estado del documento "+ documentos[j].getFileSrc()+": " + mensaje);
                    } else if (estado.equals("No Procesado")){
                        p("\t" + nro+".- El documento "+documentos[j].getFileSrc()+" aun no ha sido procesado por el servidor");
                    } else if (estado.equals("Desconocido")){
                        String archivoDesconocido = documentos[j].getFileSrc();
                        documentos[j].agregaItemControl("Validacion Documento Enviado", "Documento Desconocido");
                        desconocidos.mueveDocumento(documentos[j],true);
                        p("\t" + nro +".- Operacion " + getNombreAccion(documentos[j]) + " movida desde Pendientes a Desconocidos: "+archivoDesconocido);
                    } else {
                        // The container returned for the new control item collects a copy of every
                        // detail received from the server.
                        AttrContainer cntDetalles=documentos[j].agregaItemControl("Respuesta recibida desde el servidor "+conf.getUrl(),estado);
                        AttrContainer cntDetallesRecibidos=respuesta.getContainer("Detalles");
                        AttrContainer cntInstrucciones=null;
                        ContainerItem instruccion=null;
                        if(cntDetallesRecibidos!=null){
                            for(int k=0;k<cntDetallesRecibidos.size();k++){
                                ContainerItem detalleRecibido=cntDetallesRecibidos.getItem(k);
                                String tipoDetalle=detalleRecibido.getAttribute("tipo");
                                String valorDetalle=detalleRecibido.getAttribute("valor");
                                ContainerItem nuevoDetalle=cntDetalles.addItem();
                                nuevoDetalle.setAttribute("tipo",tipoDetalle);
                                nuevoDetalle.setAttribute("valor",valorDetalle);
                                // Instruccion values of the form "key:value" become attributes on
                                // one shared instruction item. For example, "tipo:bajar-documento"
                                // sets tipo to "bajar-documento". idx>0 ignores values with no
                                // colon or a leading colon; those are only copied as details.
                                if(tipoDetalle.equals("Instruccion")){
                                    // Hay que substraer la instruccion
                                    int idx=valorDetalle.indexOf(":");
                                    if(idx>0){
                                        // The instruction document and its single item are created
                                        // lazily, the first time a usable instruction appears.
                                        if(instruccion==null) {
                                            documentWrapper docInstrucciones=new documentWrapper("instruccion","1.0");
                                            cntInstrucciones=docInstrucciones.addContainer("instrucciones","instruccion");
                                            instruccion=cntInstrucciones.addItem();
                                        }
                                        instruccion.setAttribute(valorDetalle.substring(0,idx),valorDetalle.substring(idx+1));
                                    }
                                }
                            }
                        } else {
                            pe("\tNo hay detalles en la respuesta:\n"+respuesta);
                        }
                        // La respuesta del servidor ya fue agregada arriba, ahora se mueve el documento segun el estado
                        if(estado.equals("Aprobado")){
                              String corr = respuesta.getAttribute("correlativo-parcial");
                              // correlativo-parcial is copied onto the document only when the
                              // reply has a non-empty value.
                              if(corr!=null && !corr.equals("")) {
                                  documentos[j].getDocXML().setAttribute("correlativo-parcial",corr);
                              }

                              // Guarda el id-documento-servidor enviado por el servidor
                              Long idServidor=respuesta.getLongAttribute("id-documento-servidor");
                              if(idServidor!=null) {
                                  // Versioning is switched on before the server id is written onto
                                  // the document. The same id is also set as id-documento on the
                                  // instruction item for procesaInstrucciones.
                                  documentos[j].getDocXML().activateVersionning();
                                  documentos[j].getDocXML().setLongAttribute("id-documento-servidor",idServidor);
                                  if(instruccion!=null) instruccion.setLongAttribute("id-documento",idServidor);
                              }

                              String archivoProcesado = documentos[j].getFileSrc();
                              // Instructions are applied and saved before the move to terminados.
                              procesaInstrucciones(conf,documentos[j],cntInstrucciones,"Confirmación de recepción del documento " + documentos[j],documentos[j].getCarpeta());
                              terminados.mueveDocumento(documentos[j]);
                              // Called after the move; the reply file name is built from the
                              // document's file name.
                              grabaRespuesta(conf,respuesta,documentos[j]);

                              String resultado = getResultadoAccion(tpAccion, true);
                              p("\t" + nro+".- " + resultado + " desde Pendientes a Terminados: "+archivoProcesado);

                        } else  {

                            String archivoProcesado = documentos[j].getFileSrc();
                            // Rejected documents go to rechazados without applying any
                            // instruction, but the server reply is still saved.
                            rechazados.mueveDocumento(documentos[j]);
                            grabaRespuesta(conf,respuesta,documentos[j]);
                            p("\t" + nro + ".- " + getResultadoAccion(tpAccion, false) + " desde Pendientes a Rechazados: "+archivoProcesado);

                        }//If-Else Aprobado

                    }//If-Else estados
                } catch (Exception E) {
                    try {
                        String archivoInvalido=documentos[j].getFileSrc();
                        // The second argument is false here, unlike most other moves in this loop.
                        invalidos.mueveDocumento(documentos[j], false);
                        pe("\tError en método procesaPendientes :" + E.getMessage());
                        p("\n\t>>> Operacion " + getNombreAccion(documentos[j]) + " movida desde Pendientes a Invalidos: " + archivoInvalido);
                    }
                    catch (Exception e2) { pe("Error en método procesaPendientes: " + e2.getMessage()+", documento:" + documentos[j].getFileSrc());}
                }
            }//For Pendientes
        } else {
            p("\tNo se encontraron archivos en SMS_Home\\xml\\pendientes");
        }//If-Else

    }//End Procesa Pendientes


    /**
     * "I".equals is used so a null tipoAccion falls through to the generic wording instead of
     * throwing. For example, ("M", false) gives "Modificacion rechazada y movida".
     */
    private String getResultadoAccion(String tipoAccion, boolean aprobado){

        if("I".equals(tipoAccion)) {
            return aprobado ? "Ingreso aprobado y movido" : "Ingreso rechazado y movido";
        } else if("N".equals(tipoAccion)) {
            return aprobado ? "Anulacion aprobada y movida" : "Anulacion rechazada y movida";
        } else if("M".equals(tipoAccion)) {
            return aprobado ? "Modificacion aprobada y movida" : "Modificacion rechazada y movida";
        } else if("A".equals(tipoAccion)) {
            return aprobado ? "Aclaracion aprobada y movida" : "Aclaracion rechazada y movida";
        } else {
            return aprobado ? "Documento aprobado y movido" : "Documento rechazado y movido";
        }

    }


    /**
     * Any exception while reading the XML, like a missing or unknown action code, yields "no
     * identificada".
     */
    private String getNombreAccion(Documento documento){
        try {
            String tipoAccion = documento.getDocXML().getAttribute("tipo-accion");
            if("I".equals(tipoAccion)) {
                return "Ingreso";
            } else if("N".equals(tipoAccion)) {
                return "Anulacion";
            } else if("M".equals(tipoAccion)) {
                return "Modificacion";
            } else if("A".equals(tipoAccion)) {
                return "Aclaracion";
            } else {
                return "no identificada";
            }
        } catch(Exception e) {
            return "no identificada";
        }

    }

    // Aplica las instrucciones recibidas del servidor sobre el documento y lo guarda
    private boolean procesaInstrucciones(Config conf, Documento documento, AttrContainer cntInstrucciones, String descNotificacion, CarpetaDoc enCarpeta) throws Exception {

        boolean fueRestart=false;
        // Returns false at once when there is no instruction container or it is empty.
        if (cntInstrucciones == null || cntInstrucciones.size() == 0) return false;
        {
            for(int i = 0;i < cntInstrucciones.size();i++) {
                ContainerItem instruccion = cntInstrucciones.getItem(i);
                Long idDocumento = instruccion.getLongAttribute("id-documento");
                // The id is taken from id-documento, or from id-documento-servidor when the first
                // is absent.
                if(idDocumento == null) idDocumento=instruccion.getLongAttribute("id-documento-servidor"); // Se acepta id-documento o id-documento-servidor
                String tipoInstruccion = instruccion.getAttribute("tipo");
                // Only these four instruction types are acted on; the rest are ignored.
                // procesaInstruccion changes data only for bajar-documento, but every accepted
                // type still causes the tipo-accion update and the save below.
                if (tipoInstruccion.equals("jscript") || tipoInstruccion.equals("cambia-atributo") ||
                    tipoInstruccion.equals("bajar-documento") || tipoInstruccion.equals("bajar-nuevo-documento")){

                    if (documento!=null) documento.getDocXML().activateVersionning();

                    String nombreArchivo = documento.getNombreArchivo();
                    // The markers are found in the file name before the instruction runs. For
                    // example, "X-123-M-1.xml" has "-M-" at index 5, which is above 3, so
                    // tipo-accion becomes "M". When both markers appear, "A" wins because it is
                    // set last.
                    int sepM = nombreArchivo.lastIndexOf("-M-");
                    if (sepM < 0) sepM = nombreArchivo.lastIndexOf("-M");
                    int sepA = nombreArchivo.lastIndexOf("-A-");
                    if (sepA < 0) sepA = nombreArchivo.lastIndexOf("-A");

                    procesaInstruccion(conf, instruccion, documento,tipoInstruccion,descNotificacion);
                    if (sepM > 3) documento.getDocXML().setAttribute("tipo-accion","M");
                    if (sepA > 0) documento.getDocXML().setAttribute("tipo-accion","A");
                    if(documento!=null)  {
                        // Writes the updated XML back to the document's source file, so changes
                        // from the instruction and the tipo-accion update are on disk before the
                        // caller moves the file.
                        documento.getDocXML().saveToFile(documento.getArchivoOrigen());
                    }
                }
            }
            return fueRestart;
        }
    }


    /**
     * Only bajar-documento has any effect: it fetches the server's copy and replaces the
     * document's data with it. Any failure is printed, and the caller goes on and saves whatever
     * state the document is left in.
     */
    private void procesaInstruccion(Config conf, ContainerItem instruccion, Documento documento, String tipoInstruccion, String descNotificacion) throws Exception {
    // Solo se aplica la instruccion bajar-documento: reemplaza los datos del documento por los del servidor

        if(tipoInstruccion.equals("bajar-documento")) {
                try {
                // Read before the data is replaced, so the server id can be restored if the
                // downloaded data lacks it.
                Long idDocumentoServidor = documento.getDocXML().getLongAttribute("id-documento-servidor");
                documentWrapper nuevoDoc = serverSoap.getXMLDocumento(conf.getUsuario(), conf.getPassword(),documento);
                documento.getDocXML().setXMLOnlyData(nuevoDoc);
                if (documento.getDocXML().getLongAttribute("id-documento-servidor") == null && idDocumentoServidor != null)
                    documento.getDocXML().setLongAttribute("id-documento-servidor", idDocumentoServidor);
                } catch(Exception E2) { pe("\tError al bajar el documento " + documento.getFileSrc() + ": " + E2.getMessage()); }
        }
    }

    /**
     * Saves the server reply under the first free index. For example, if respuesta-1-X and
     * respuesta-2-X already exist, it writes respuesta-3-X. Errors are printed and not rethrown,
     * so the caller's processing goes on.
     */
    private void grabaRespuesta(Config conf, documentWrapper respuesta, Documento documento){
        File dir = new File(conf.getHome()+"/xml/respuestas");
        // The respuestas folder is created on demand, with any missing parent folders.
        if (!dir.exists())
            dir.mkdirs();

        try{
        int i = 0;
        File f = null;
        do{
          i++;
          f = new File(conf.getHome()+"/xml/respuestas/respuesta-"+ i +"-"+ documento.getNombreArchivo());
        }while(f.exists());

        respuesta.saveToFile(f);

        }catch(Exception E){
          E.printStackTrace();
        }
    }

    public void run() {
        getVisualizador();
    }

    /**
     * Arguments: minutes [use_proxy] [log], for example "5 true false". The home is the working
     * directory, where Util also keeps conf, mensajes and log.
     */
    public static void main(String[] args) {
        setSms_home(Util.getPATH());
        setLog(args.length > 2 && Boolean.parseBoolean(args[2]));
        new Start(args.length > 0 ? Integer.parseInt(args[0]) : 1, args.length > 1 && Boolean.parseBoolean(args[1])).start();
    }

    /**
     * Every progress line goes to stdout, and also to Util.creaLog when the static log flag is on.
     */
    public static void p(String s){ 
        System.out.println(s);
        if(log) Util.creaLog(s);
    }

    /**
     * Same as p, but writes to stderr; the log file gets the line in the same way.
     */
    public static void pe(String s){        
        System.err.println(s);
        if(log) Util.creaLog(s);
    }

    /**
     * Affects every instance at once, because the flag is static.
     */
    public static void setLog(boolean log) {
        Start.log = log;
    }

    /**
     * Must be called before constructing Start, because init reads this value to build the Config.
     */
    public static void setSms_home(String sms_home) {
        Start.sms_home = sms_home;
    }
}
