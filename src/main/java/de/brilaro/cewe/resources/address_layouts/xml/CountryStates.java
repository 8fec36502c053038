/*
 * Models per-country lists of states read from XML, grouped into a europe region and a restOfWorld
 * region. Countries.getStates looks up a country by ISO code, ignoring case, in europe first and
 * then in the rest. The state list returned is the stored list itself, trimmed and sorted in place
 * the first time it is read.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Root(name = "country")
public class CountryStates {

    @Root(name="state")
    public static class State {

        @Attribute
        String id;

        @Attribute
        String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Root(name="states")
    public static class StateList {

        /**
         * Works on the stored list: if the first entry has id "00" it is removed, then the list is
         * sorted by name with String.compareTo, which is case-sensitive, so "Zug" sorts before
         * "aargau". Callers get the same list object, not a copy.
         */
        public List<State> getStates() {
            if(states == null || states.isEmpty()) {
                return states;
            }
            if(states.get(0).getId().equals("00")) {
                states.remove(0);
            }
            Collections.sort(states, (state0, state1) ->
                    {
                        return state0.getName().compareTo(state1.getName());
                    }
                    );
            return states;
        }

        @ElementList(entry="state")
        List<State> states = new ArrayList<State>();
    }

    @Attribute(name = "iso")
    String iso;

    @Element(name = "states")
    StateList states;

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    /**
     * Null when the XML has no states element for this country.
     */
    public List<State> getStates() {
        if(states != null)
            return states.getStates();
        return null;
    }

    @Root(name = "Region")
    public static class Region {

        @ElementList(entry="country")
        List<CountryStates> countryList = new ArrayList<>();

        /**
         * pCountryISO must not be null; both sides are lowercased, so "DE" matches iso="de". The
         * first matching country wins.
         */
        public List<State> getStates(String pCountryISO) {
            if(countryList != null) {
                for (CountryStates c :
                        countryList) {
                    if(c.getIso().toLowerCase().equals(pCountryISO.toLowerCase())) {
                        return c.getStates();
                    }
                }
            }
            return null;
        }
    }

    @Root(name="countries")
    public static class Countries {

        @Element(name="europe")
        Region europe;

        @Element(name="restOfWorld")
        Region rest;

        /**
         * Both regions must be present. A europe country with no states element also yields null,
         * so the search goes on into restOfWorld.
         */
        public List<State> getStates(String pCountryISO) {
            List<State> res = europe.getStates(pCountryISO);
            if(res != null) {
                return res;
            }
            return rest.getStates(pCountryISO);
        }
    }
}
