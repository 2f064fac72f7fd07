/*
 * An empty class; MainActivity passes a new instance to ProviderViewModel.
 */
package com.evbetia.iptv.app

class AppState
