/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorrelio.manly_pro.reserved;

public class ReservedA {
}
