package standin.idreader;

import de.seldelia.idm.remote.server.userauthentication.api.UserAuthenticationFactory;
import de.seldelia.idm.remote.server.userauthentication.api.UserAuthenticationIDListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.Test;
import org.openide.util.NbPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The program's {@link UserAuthenticationFactory} follows the reader chosen in the preference
 * {@code userAuthenticationType} (found through the registered providers) and hands the IDs it
 * reads to the listeners; here the reader is the file-watching stand-in.
 */
public class UserAuthenticationJobTest {

    @Test
    public void theIdsOfTheChosenReaderReachTheListeners() throws Exception {
        Path file = Files.createTempFile("idreader", ".txt");
        System.setProperty(FileIDReader.FILE_PROPERTY, file.toString());
        Preferences prefs = NbPreferences.forModule(UserAuthenticationFactory.class);
        prefs.put(UserAuthenticationFactory.PROP_USER_AUTHENTICATION_TYPE, FileIDReader.NAME);
        List<String> ids = new CopyOnWriteArrayList<>();
        UserAuthenticationFactory.getInstance().registerListener(ids::add);
        // the factory listens to the preference before this does, so it has switched when this hears of it
        LinkedBlockingQueue<String> switched = new LinkedBlockingQueue<>();
        prefs.addPreferenceChangeListener(evt -> switched.add(String.valueOf(evt.getNewValue())));

        append(file, "04A1B2C3\n");
        await(ids, 1);
        prefs.put(UserAuthenticationFactory.PROP_USER_AUTHENTICATION_TYPE, "no reader");
        awaitSwitch(switched, "no reader");
        append(file, "read while no reader is chosen\n");
        prefs.put(UserAuthenticationFactory.PROP_USER_AUTHENTICATION_TYPE, FileIDReader.NAME);
        awaitSwitch(switched, FileIDReader.NAME);
        append(file, "0577\n");
        await(ids, 2);

        assertEquals(List.of("04A1B2C3", "0577"), ids);
    }

    private static void awaitSwitch(LinkedBlockingQueue<String> switched, String type) throws Exception {
        String heard;
        do {
            heard = switched.poll(10, TimeUnit.SECONDS);
        } while (heard != null && !heard.equals(type));
        assertEquals(type, heard);
    }

    private static void append(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    private static void await(List<String> ids, int count) throws Exception {
        for (int i = 0; i < 100 && ids.size() < count; i++) {
            Thread.sleep(100);
        }
        assertTrue("in time", ids.size() >= count);
    }

    /** A listener that deregisters itself when it gets an ID: the listeners after it get the ID too. */
    @Test
    public void aListenerLeavesWhileAnIdIsHandedOn() throws Exception {
        Path file = Files.createTempFile("idreader", ".txt");
        UserAuthenticationFactory factory = UserAuthenticationFactory.getInstance();
        Preferences prefs = NbPreferences.forModule(UserAuthenticationFactory.class);
        LinkedBlockingQueue<String> switched = new LinkedBlockingQueue<>();
        prefs.addPreferenceChangeListener(evt -> switched.add(String.valueOf(evt.getNewValue())));
        prefs.put(UserAuthenticationFactory.PROP_USER_AUTHENTICATION_TYPE, "no reader");
        awaitSwitch(switched, "no reader");
        System.setProperty(FileIDReader.FILE_PROPERTY, file.toString());
        List<String> ids = new CopyOnWriteArrayList<>();
        factory.registerListener(new UserAuthenticationIDListener() {
            @Override
            public void receivedId(String id) {
                ids.add("once " + id);
                factory.deregisterListener(this);
            }
        });
        UserAuthenticationIDListener after = ids::add;
        factory.registerListener(after);
        prefs.put(UserAuthenticationFactory.PROP_USER_AUTHENTICATION_TYPE, FileIDReader.NAME);
        awaitSwitch(switched, FileIDReader.NAME);

        try {
            append(file, "0815\n0816\n");
            await(ids, 3);
            assertEquals(List.of("once 0815", "0815", "0816"), ids);
        } finally {
            // the reader chosen and not yet started, as for a factory made after the choice
            factory.deregisterListener(after);
            prefs.put(UserAuthenticationFactory.PROP_USER_AUTHENTICATION_TYPE, "no reader");
            awaitSwitch(switched, "no reader");
            prefs.put(UserAuthenticationFactory.PROP_USER_AUTHENTICATION_TYPE, FileIDReader.NAME);
            awaitSwitch(switched, FileIDReader.NAME);
        }
    }

    /** A reader still reading when the factory has switched to another one drops the IDs it reads then. */
    @Test
    public void aReaderDropsTheIdsReadAfterItsListenerLeft() {
        List<String> ids = new ArrayList<>();
        FileIDReader reader = new FileIDReader() {
            @Override
            public void init() {
                fireReceivedId("0998");
            }
        };
        reader.registerListener(ids::add);
        reader.init();
        reader.deregisterListener();
        reader.init();
        assertEquals(List.of("0998"), ids);
    }
}
