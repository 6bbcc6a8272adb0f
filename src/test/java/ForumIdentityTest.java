/*
 * ForumIdentity against the forum sign-in stand-in: the launcher's request, the confirmation a
 * browser makes, and the profile await() then receives.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ForumIdentityTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIns.portal();
    }

    @Test
    void awaitReturnsMemberOnceBrowserConfirms() throws Exception {
        ForumIdentity.Request request = ForumIdentity.request();
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(request.browserUrl()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        assertEquals(new ForumIdentity(4242, "Oksana"), request.await());
    }
}
