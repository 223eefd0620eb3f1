// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.types;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A request answered by several callbacks. */
public class AsyncJobMultiple<T> {
    private final CompletableFuture<ResultSet> future;

    public AsyncJobMultiple(List<T> results) {
        this.future = CompletableFuture.completedFuture(new ResultSet(results));
    }

    public CompletableFuture<ResultSet> toFuture() { return future; }

    public class ResultSet {
        private final List<T> results;

        ResultSet(List<T> results) { this.results = results; }

        public List<T> getResults() { return results; }
    }
}
