package com.renrilin.engine.v3;

/** The backup layer as the v3 engine sees it. */
public interface IBackupLayerAdapter {
}
