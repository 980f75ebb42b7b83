/*
 * An empty type with no fields or methods, so only its class identifies it.
 */
package com.lorrelio.manly_pro.utils;

public class MediaUpdatedEvent {
}
