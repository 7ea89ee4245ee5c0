/*
 * Record operations each result repo implements, taking untyped objects that the repo casts.
 */
package com.norlelin.services.database;

import java.util.List;

public interface CRUD {

    int create(Object object);

    int delete(Object object);

    int update(Object object);

    Object findById(int id);

    List<?> findAll();

}
