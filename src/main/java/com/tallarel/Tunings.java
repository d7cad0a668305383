/*
 * Declares a public class Tunings that has no members.
 */
package com.tallarel;

public class Tunings{
}
