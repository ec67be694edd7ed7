/*
 * Declares a BaseComponent that supplies its SourceData through getSource.
 */
package app.net.api;

import core.BaseComponent;

import source.SourceData;

public interface ResponseSource extends BaseComponent {
    SourceData getSource();
}
