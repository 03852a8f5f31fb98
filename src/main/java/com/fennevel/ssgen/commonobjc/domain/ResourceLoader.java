package com.fennevel.ssgen.commonobjc.domain;

/**
 * The app's settings under the name the ad code uses: the static getters of AppProperties.
 */
public class ResourceLoader extends AppProperties {
}
