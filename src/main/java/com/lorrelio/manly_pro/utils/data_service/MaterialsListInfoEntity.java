package com.lorrelio.manly_pro.utils.data_service;

import java.util.List;

/**
 * The data of manly/getMaterials: one page of materials.
 */
public class MaterialsListInfoEntity {
    public List<MaterialsInfoEntity> list;

    @Override
    public String toString() {
        return "MaterialsListInfoEntity{" +
                "list=" + list +
                '}';
    }
}
