package com.mivorio.dev519044.app753594;

/** Watches the download cache; the screens only keep a field of this type. */
interface CacheObserver {
}
