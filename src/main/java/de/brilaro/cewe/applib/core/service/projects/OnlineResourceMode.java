/*
 * Two styles of online resources; ProjectJob returns LOCAL_STYLE unless overridden.
 */
package de.brilaro.cewe.applib.core.service.projects;

 enum OnlineResourceMode {
                          CLOUD_STYLE,
                          LOCAL_STYLE
                  }
