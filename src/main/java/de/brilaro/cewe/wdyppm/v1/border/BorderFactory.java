/*
 * Keeps one process-wide registry that maps lower-cased border ids to FactoryBorder entries and
 * builds borders from it. Registering a class instantiates it once by reflection to read its id,
 * version and templates. Each later create call builds a fresh instance through the public no-arg
 * constructor. The static methods all delegate to the single eagerly built instance, whose
 * constructor registers BorderColorStroke first. Lookups by class or by settings type scan every
 * entry linearly.
 */
package de.brilaro.cewe.wdyppm.v1.border;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates any border available.
 */

public class BorderFactory {
    /**
     * Keyed by the lower-cased border id; registering a second class that reports the same id
     * replaces the earlier entry.
     */
    private Map<String, FactoryBorder> registeredBorders = new ConcurrentHashMap<>(100, 0.9f, 1);
    /**
     * Built when the class loads, so BorderColorStroke is already registered before any static
     * method runs.
     */
    private static BorderFactory sInstance = new BorderFactory();

    private BorderFactory() {
        // BorderException is thrown from methods without a throws clause, so it is unchecked; a
        // failure here escapes class initialisation as an ExceptionInInitializerError.
        registerInternal(BorderColorStroke.class);
    }

    private static BorderFactory getInstance() {
        return sInstance;
    }

    /**
     * Registers a border.
     *
     * @param borderClass
     * @throws BorderException
     */
    public static void register(Class<? extends Border> borderClass) throws BorderException {
        getInstance().registerInternal(borderClass);
    }

    private void registerInternal(Class<? extends Border> borderClass) throws BorderException {
        // Building the entry instantiates the class, so a class without a public no-arg
        // constructor fails here and nothing is stored.
        FactoryBorder border = new FactoryBorder(borderClass);
        registeredBorders.put(border.getBorderId(), border);
    }

    /**
     * Creates a new border by a qualified id.
     *
     * @param qualifiedId
     * @return
     * @throws BorderException
     * @see Border#getId()
     */
    public static Border createBorder(String qualifiedId) throws BorderException {
        return getInstance().createBorderInternal(qualifiedId);
    }

    /**
     * Creates a border of the given class, registering the class first if it is not already registered.
     *
     * @param borderClass
     * @param <E>
     * @return the created border
     */
    @SuppressWarnings("unchecked")
    public static <E extends Border<?>> E createBorder(Class<E> borderClass) throws BorderException {
        if (getBorder(borderClass) == null) {
            // Registers on first use, so the second lookup below finds the new entry by class
            // identity.
            register(borderClass);
        }
        // The unchecked cast holds because the entry creates instances of exactly borderClass.
        return (E) getBorder(borderClass).create();
    }

    /**
     * Returns the registered border with the given id or null.
     *
     * @param id
     * @return
     */
    public static FactoryBorder getBorder(String id) {
        // Exact-key lookup: unlike createBorder(String), the id is not lower-cased, so a
        // mixed-case id returns null.
        return getInstance().registeredBorders.get(id);
    }

    public static FactoryBorder getBorder(Class<? extends Border<?>> borderClass) {
        // TODO: this is O(n) needs a map from class -> factoryborder
        for (FactoryBorder fb : getInstance().registeredBorders.values()) {
            // Compares class identity, so a subclass of a registered class does not match.
            if (fb.getBorder() == borderClass) {
                return fb;
            }
        }
        return null;
    }

    /**
     * Returns the modifiable settings for the given settings type, or null if no template has it.
     *
     * @param type
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <E extends BorderSettings> E modifiableTemplate(Class<E> type) {
        for (FactoryBorder fb : getInstance().registeredBorders.values()) {
            for (BorderTemplate<? extends BorderSettings> t : fb.getTemplates()) {
                // The first template whose settings type is identical wins, in the map's
                // unspecified iteration order.
                if (t.getSettings() == type) {
                    return (E) t.modifiableSettings();
                }
            }
        }
        return null;
    }

    /**
     * Returns a default instance of the given ids.
     *
     * @param ids
     * @return
     */
    public static List<BorderSettings> getTemplates(String... ids) throws BorderException {
        List<BorderSettings> result = new ArrayList<>();

        for (String id : ids) {
            final FactoryBorder border = getBorder(id);
            // Unknown ids and borders without templates are skipped, so the result can be shorter
            // than ids; for ids a and b with b unregistered, one element is returned.
            if (border != null && border.getTemplateSettings().size() > 0) {
                result.add(border.getTemplateSettings().get(0));
            }

        }

        return result;
    }

    /**
     * Returns all registered borders.
     *
     * @return
     */
    public static List<FactoryBorder> getBorders() {
        // A snapshot copy, so later registrations do not show up in it.
        return new ArrayList<>(getInstance().registeredBorders.values());
    }

    private Border createBorderInternal(String id) throws BorderException {
        // Matches the lower-cased keys stored by FactoryBorder; a null id throws
        // NullPointerException here.
        id = id.toLowerCase(); // ids are always stored in lower case
        FactoryBorder fb = registeredBorders.get(id);
        if (fb == null) {
            throw new BorderException("there is no border with the id " + id);
        }

        return fb.create();
    }

    private <E extends Border> Border createBorderInternal(Class<E> type) {
        try {
            // Builds the instance directly without registering the class; any reflective failure
            // is wrapped in BorderException.
            Border b = type.newInstance();
            return b;
        } catch (Exception e) {
            throw new BorderException("cannot create border, is there an empty and public constructor?", e);
        }
    }

    /**
     * Registry entry that caches metadata read from one throwaway instance, so lookups never
     * instantiate the border.
     */
    public static class FactoryBorder {
        private final Class<? extends Border> mBorder;
        private final String mBorderId;
        private final int mVersion;
        private final List<BorderTemplate<? extends BorderSettings>> mTemplates;
        private final List<? extends BorderSettings> mTemplateSettings;

        @SuppressWarnings("unchecked")
        private FactoryBorder(Class<? extends Border> type) throws BorderException {
            mBorder = type;
            try {
                Border b = type.newInstance();
                // Lower-cased so createBorder(String) finds the entry whatever case the caller
                // uses.
                mBorderId = b.getId().toLowerCase();
                mVersion = b.getVersion();
                mTemplates = b.getTemplates();
                // The unmodifiable template settings are collected once at registration into an
                // unmodifiable list, in template order.
                List<BorderSettings> temp = new ArrayList<>(mTemplates.size());
                for (BorderTemplate<? extends BorderSettings> t : mTemplates) {
                    temp.add(t.unmodifiableSettings());
                }
                mTemplateSettings = Collections.unmodifiableList(temp);
            } catch (Exception e) {
                // Any failure, including one from getId or getTemplates, gets this constructor
                // message; the cause carries the real reason.
                throw new BorderException("cannot create border, is there an empty and public constructor?", e);
            }
        }

        public Class<? extends Border> getBorder() {
            return mBorder;
        }

        public List<BorderTemplate<? extends BorderSettings>> getTemplates() {
            return mTemplates;
        }

        public List<? extends BorderSettings> getTemplateSettings() {
            return mTemplateSettings;
        }

        public String getBorderId() {
            return mBorderId;
        }

        public int getVersion() {
            return mVersion;
        }

        public Border<?> create() throws BorderException {
            try {
                // Each call returns a new instance, so callers never share border state.
                return mBorder.newInstance();
            } catch (Exception e) {
                throw new BorderException("cannot create border, is there an empty and public constructor?", e);
            }
        }
    }
}
