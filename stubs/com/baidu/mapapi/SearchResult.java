/*
 * Stand-in for what the map SDK's search server answers (places found, or a route). The server
 * cannot be had here, so no result is ever made and this holds nothing.
 */
package com.baidu.mapapi;

public class SearchResult
{
}
