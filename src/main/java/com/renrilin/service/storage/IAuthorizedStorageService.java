package com.renrilin.service.storage;

/** The authorized tier's local storage, as its module registers it. */
public interface IAuthorizedStorageService {
}
