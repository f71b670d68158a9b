package com.amazon.avod.discovery.collections;

/**
 * The action, offered by a collection, that removes a title from it. A
 * {@link com.amazon.avod.core.CoverArtTitleModel} carries it as given by the transformer; the app
 * reads none of its contents.
 */
public class RemoveAction {
}
