/*
 * Checks that a ServerResponses parsed by Gson from server-style JSON survives
 * writeResponsesToFile and Java deserialization from the app's private file, keeping its response
 * code, user e-mail, current account's company and first follower notification's contact id.
 */
package osi.crew.boocard.models;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectInputStream;

@RunWith(RobolectricTestRunner.class)
public class ServerResponsesTest {

    @Test
    public void replyWrittenToFileReadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One account and one notification of type unkFollower, so getCurrentAccount and
        // getFollowerNotifications each have a single entry to return.
        ServerResponses reply = new Gson().fromJson("{\"responseCode\":\"true\",\"allData\":{\"_id\":\"u1\",\"email\":\"a@b.c\","
                + "\"accounts\":[{\"_id\":\"ABCDEFGHIJ\",\"company\":{\"companyName\":\"Acme\"}}]},"
                + "\"notifications\":[{\"_id\":\"n1\",\"type\":\"unkFollower\",\"contact\":{\"_id\":\"KLMNOPQRST\"}}]}", ServerResponses.class);
        reply.writeResponsesToFile(context, "reply");
        // Read back with ObjectInputStream, so the file must hold a Java-serialized
        // ServerResponses.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("reply"))) {
            ServerResponses read = (ServerResponses) in.readObject();
            assertEquals("true", read.getResponseCode());
            assertEquals("a@b.c", read.getUserData().getEmail());
            assertEquals("Acme", read.getUserData().getCurrentAccount().getCompany().getCompanyName());
            assertEquals("KLMNOPQRST", read.getFollowerNotifications().get(0).getContact().getId());
        }
    }
}
