/*
 * Stand-in for org.ksoap2.serialization.SoapObject (ksoap2 SOAP client): the request, a method
 * name in a namespace with its parameters in the order they are added.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String namespace;
    final String name;
    final List<PropertyInfo> propriedades = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        propriedades.add(propertyInfo);
        return this;
    }
}
