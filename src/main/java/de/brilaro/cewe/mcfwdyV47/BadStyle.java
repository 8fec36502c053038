package de.brilaro.cewe.mcfwdyV47;

/**
 * Do not try this at your home.
 * 
 */
public class BadStyle {


    public BadStyle() {

    }

    // Abs ruft init() im Konstruktor auf, bevor die Felder von B
    // initialisiert sind; daher wird "check false" ausgegeben.

    public static void main(String[] args) {
        new B();
    }

    public static class Abs {
        public Abs() {
            init();
        }

        public void init() {

        }
    }


    public static class B extends Abs {
        /**
         * The initializer runs after super() returns, so init() sees only the JVM default false,
         * never this assignment.
         */
        private boolean check = false;

        public B() {
            check = true;
        }

        @Override
        public void init() {
            System.out.println("check " + check);
        }
    }

}
