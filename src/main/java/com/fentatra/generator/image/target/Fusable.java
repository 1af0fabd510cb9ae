package com.fentatra.generator.image.target;

/*
   Marker interface.
 */
public interface Fusable {

}
