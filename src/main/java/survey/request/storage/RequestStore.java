/*
 * Abstracts persistence of queued CachedRequest objects: list all of them, insert one, or delete
 * one by row id.
 */
package survey.request.storage;

import java.util.List;

import survey.request.CachedRequest;

public interface RequestStore {
    List<CachedRequest> getAll();
    void delete(long id);
    long insert(CachedRequest request);
}
