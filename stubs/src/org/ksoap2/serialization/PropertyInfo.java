/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo (ksoap2 SOAP client): one named parameter of a
 * request; its value is a String, Integer, Boolean or null (ServiceConnect, Dlg_PesqTabelas).
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
