/*
 * Configuracion de SMS, leida de conf/sms.properties bajo el home.
 */
package sms.soap.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Reads each setting on demand from the loaded Properties rather than copying them into fields.
 */
public class Config {

    private String home;
    private Properties prop = new Properties();

    /**
     * Lanza una excepcion cuando no existe conf/sms.properties bajo el home.
     */
    public Config(String home) throws Exception {
        // The home is kept as given, even if relative.
        this.home = home;
        FileInputStream entrada = new FileInputStream(new File(home, "conf/sms.properties"));
        // try/finally closes the stream even when load fails on malformed input.
        try {
            prop.load(entrada);
        } finally {
            entrada.close();
        }
    }

    // Un valor vacio o ausente es null
    private String valor(String nombre) {
        String valor = prop.getProperty(nombre);
        // Trims both ways: for example "url=  " gives null and " x " gives "x".
        return valor == null || valor.trim().equals("") ? null : valor.trim();
    }

    public String getHome() { return home; }

    public String getUrl() { return valor("url"); }

    public String getUsuario() { return valor("usuario"); }

    public String getPassword() { return valor("password"); }

    public String getNombreServidor() { return valor("servidor"); }

    public String getHostProxy() { return valor("proxy.host"); }

    public Integer getPortProxy() {
        // Reads the value twice; a non-numeric port throws NumberFormatException to the caller.
        return valor("proxy.port") == null ? null : Integer.valueOf(valor("proxy.port"));
    }

    public String getUsuarioProxy() { return valor("proxy.usuario"); }

    public String getPasswordProxy() { return valor("proxy.password"); }
}
