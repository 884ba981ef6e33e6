/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.rest;

import de.seldelia.util.io.ModuleObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes REST bodies of type {@value #MEDIA_TYPE}: one object written with
 * {@link ObjectOutputStream#writeObject} (beans, lists of beans, ...). Registered for resteasy
 * through META-INF/services/javax.ws.rs.ext.Providers.
 */
@Provider
@Produces(JavaSerializationProvider.MEDIA_TYPE)
@Consumes(JavaSerializationProvider.MEDIA_TYPE)
public class JavaSerializationProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    public static final String MEDIA_TYPE = "application/x-java-serialized-object";

    private static boolean matches(MediaType mediaType) {
        return mediaType != null && MEDIA_TYPE.equals(mediaType.getType() + "/" + mediaType.getSubtype());
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return matches(mediaType);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        try {
            return new ModuleObjectInputStream(entityStream).readObject();
        } catch (ClassNotFoundException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return matches(mediaType);
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(entityStream);
        out.writeObject(t);
        out.flush();
    }
}
