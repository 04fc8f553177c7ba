// Stand-in for the push server and Google Play services, which can't be had here. Registered as a
// Firebase component, it is the token source that firebase-messaging asks: each instance issues a
// random token, and a new one after deleteToken.
package pushserver;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PushServerRegistrar implements ComponentRegistrar {

  @Override
  public List<Component<?>> getComponents() {
    return Collections.singletonList(Component.of(new InstanceId(), FirebaseInstanceIdInternal.class));
  }

  static class InstanceId implements FirebaseInstanceIdInternal {
    private final String id = UUID.randomUUID().toString();
    private final List<NewTokenListener> listeners = new ArrayList<>();
    private String token;

    @Override
    public String getId() {
      return id;
    }

    @Override
    public synchronized String getToken() {
      if (token == null) {
        token = id + ":" + UUID.randomUUID();
        for (NewTokenListener listener : listeners) {
          listener.onNewToken(token);
        }
      }
      return token;
    }

    @Override
    public Task<String> getTokenTask() {
      return Tasks.forResult(getToken());
    }

    @Override
    public synchronized void deleteToken(String senderId, String scope) {
      token = null;
    }

    @Override
    public synchronized void addNewTokenListener(NewTokenListener listener) {
      listeners.add(listener);
    }
  }
}
