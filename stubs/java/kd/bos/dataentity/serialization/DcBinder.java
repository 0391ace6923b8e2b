package kd.bos.dataentity.serialization;

import java.util.function.Supplier;

import kd.bos.host.DcDocument;

/**
 * Host stand-in: the kind of document a {@link DcxmlSerializer} reads, its tag and how to make one.
 */
public class DcBinder {

    private final String tag;

    private final Supplier<? extends DcDocument> factory;

    public DcBinder(String tag, Supplier<? extends DcDocument> factory) {
        this.tag = tag;
        this.factory = factory;
    }

    public String getTag() {
        return tag;
    }

    public DcDocument newDocument() {
        return factory.get();
    }
}
