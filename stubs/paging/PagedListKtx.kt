// Stand-in for androidx paging-runtime-ktx 2.x (not served): toLiveData builds the LiveData of
// PagedList with paging-runtime's own LivePagedListBuilder.
package androidx.paging

import androidx.lifecycle.LiveData

/**
 * Takes pageSize only; the library's other parameters, which have defaults, are not offered.
 */
fun <Key : Any, Value : Any> DataSource.Factory<Key, Value>.toLiveData(pageSize: Int): LiveData<PagedList<Value>> =
    LivePagedListBuilder(this, pageSize).build()
