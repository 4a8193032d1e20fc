package com.peltenix.camthreehundred.model;

/**
 * One entry of the settings list that FileHelper stores as JSON. No caller reads a field of it.
 */
public class SetModel {
}
