/*
 * Serializable value for one file operation: an operation name, a source path, a target path and a
 * time, all set once in the constructor and readable only through toString.
 */
package std.datasource.implementations.flt.oldideas;

import java.io.Serializable;

/**
 * One logged file operation, stored with Java serialization.
 */
public class TransactionSerialized implements Serializable {
    /**
     * A fixed serialVersionUID keeps streams written earlier readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String mOperation;
    private final String mPathFrom;
    private final String mPathTo;
    private final long mTime;

    public TransactionSerialized(String operation, String pathFrom, String pathTo, long time) {
        mOperation = operation;
        mPathFrom = pathFrom;
        mPathTo = pathTo;
        mTime = time;
    }

    @Override
    public String toString() {
        return "TransactionSerialized{" + mOperation + " " + mPathFrom + " -> " + mPathTo + " @" + mTime + '}';
    }
}
