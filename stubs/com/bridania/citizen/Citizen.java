/*
 * Stand-in for the Citizen permissions service, which is not served: an in-process record of the
 * one user's permission groups. Joining a group records it; fetching the permissions answers what
 * the joined groups grant (each group grants the permission of its own name) and fails when none
 * was joined. A test may make every call fail with setFailure.
 */
package com.bridania.citizen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import io.reactivex.Completable;
import io.reactivex.Single;

public class Citizen {

    private static final Citizen INSTANCE = new Citizen();

    private final Set<String> mGroups = new CopyOnWriteArraySet<>();
    private volatile Exception mFailure;

    public static Citizen getInstance() {
        return INSTANCE;
    }

    public Completable joinPermissionsGroup(final String group) {
        return Completable.fromAction(() -> {
            throwFailure();
            mGroups.add(group);
        });
    }

    public Single<List<String>> fetchUserPermissions() {
        return Single.fromCallable(() -> {
            throwFailure();
            if (mGroups.isEmpty()) {
                throw new IllegalStateException("The user has joined no permissions group");
            }
            return new ArrayList<>(mGroups);
        });
    }

    /**
     * Makes every later call fail with the given exception; null lets them succeed again.
     */
    public void setFailure(Exception failure) {
        mFailure = failure;
    }

    private void throwFailure() throws Exception {
        if (mFailure != null) {
            throw mFailure;
        }
    }
}
