package de.brilaro.xml.serializer.reflection;

/**
 * Use this interface if you want to unmarshall a chunk of an xml document manually
 * (in a custom way)
 */
public interface CustomUnmarshalling {
    /**
     * Receives the DOM element whose content the implementation reads itself.
     */
    void unmarshal(org.w3c.dom.Element xmlElement) throws UnmarshallingException;

    class UnmarshallingException extends Exception {
        public UnmarshallingException() {
            super();
        }

        public UnmarshallingException(String detailMessage) {
            super(detailMessage);
        }

        public UnmarshallingException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public UnmarshallingException(Throwable throwable) {
            super(throwable);
        }

        /**
         * The two flags are enableSuppression and writableStackTrace, passed on to Exception.
         */
        public UnmarshallingException(String detailMessage, Throwable throwable, boolean b, boolean b2) {
            super(detailMessage, throwable, b, b2);
        }
    }
}
