package de.brilaro.cewe.cewefotowelt;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "de.brilaro.cewe.postcard";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "postcard_appCewe_postcard";
  public final static int VERSION_CODE = 2670;
  public final static String VERSION_NAME = "4.3.1";
  public final static String FLAVOR_purpose = "postcard_app";
  public final static String FLAVOR_customer = "cewe_postcard";
  public final static String APPSTORE = "google";
  public final static String BRANCH = "HEAD";
  public final static String BUILDDATE = "20190723";
  public final static String BUILDREPOID = "projects_cewe";
  public final static String HOST = "runner-eed1eae3-project-13-concurrent-0";
  public final static String PROJECTS_FOLDER = "My Photo Projects";
  public final static String REPOREVISION = "3c33517ee75cb725184a4cb82f07d5f6df917378";
  public final static String SHORTREPOREVISION = "3c335";
}
